package dev.ftb.mods.ftbquests.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for FTB Quests' PlayerInventorySummary (outside code): the non-empty stacks of one
 * player's inventory, flat and by item, built before item tasks are submitted.
 */
public final class PlayerInventorySummary {
    private static final List<ItemStack> nonEmptyStacks = new ArrayList<>();
    private static final Map<Item, List<ItemStack>> stacksByItem = new HashMap<>();

    private PlayerInventorySummary() {
    }

    public static void build(ServerPlayer serverPlayer) {
        nonEmptyStacks.clear();
        stacksByItem.clear();
        Inventory inventory = serverPlayer.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                nonEmptyStacks.add(stack);
                stacksByItem.computeIfAbsent(stack.getItem(), item -> new ArrayList<>()).add(stack);
            }
        }
    }

    public static List<ItemStack> getStacks(Item item) {
        return stacksByItem.getOrDefault(item, List.of());
    }
}
