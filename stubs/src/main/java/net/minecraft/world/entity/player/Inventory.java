package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's player Inventory (host): 36 main slots, 4 armour slots and 1 offhand
 * slot, numbered in that order.
 */
public final class Inventory {
    public final List<ItemStack> items = slots(36);
    public final List<ItemStack> armor = slots(4);
    public final List<ItemStack> offhand = slots(1);

    private static List<ItemStack> slots(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
        return Arrays.asList(stacks);
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    public ItemStack getItem(int slot) {
        for (List<ItemStack> section : List.of(items, armor, offhand)) {
            if (slot < section.size()) {
                return section.get(slot);
            }
            slot -= section.size();
        }
        return ItemStack.EMPTY;
    }

    /**
     * The host would sync the changed slots to the client; this stand-in has no client.
     */
    public void setChanged() {
    }
}
