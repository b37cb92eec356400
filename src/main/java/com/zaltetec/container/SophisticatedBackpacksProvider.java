/*
 * Gates the backpack integration on the config flag and whether the Sophisticated Backpacks mod is
 * loaded, forwarding each call when both hold and otherwise returning 0 or an empty list, or doing
 * nothing. It also gathers the top-level stacks that the integration treats as possible backpack
 * roots.
 */
package com.zaltetec.container;

import com.zaltetec.Config;

import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

final class SophisticatedBackpacksProvider {
    private SophisticatedBackpacksProvider() {
    }

    static boolean isAvailable() {
        // Checked on every call; when false, the integration's caches are neither ticked, removed
        // nor cleared.
        return Config.enableSophisticatedBackpacks && ModList.get().isLoaded("sophisticatedbackpacks");
    }

    static void tick(MinecraftServer server) {
        if (isAvailable()) SophisticatedBackpacksIntegration.tick(server);
    }

    static long consumeMatching(ItemTask task, ServerPlayer player, long amount) {
        return isAvailable() ? SophisticatedBackpacksIntegration.consumeMatching(task, player, amount) : 0L;
    }

    static List<ItemStack> getCachedStacks(ServerPlayer player) {
        return isAvailable() ? SophisticatedBackpacksIntegration.getCachedStacks(player) : List.of();
    }

    static void removePlayer(ServerPlayer player) {
        if (isAvailable()) SophisticatedBackpacksIntegration.removePlayer(player);
    }

    static void clear() {
        if (isAvailable()) SophisticatedBackpacksIntegration.clear();
    }

    /**
     * Non-empty stacks are keyed as "inventory:i", "armor:i" or "offhand:i" in insertion order.
     * Armor and offhand are included only when configured, and Curios adds its own entries to the
     * same map. A slot that empties drops out of the map, so the integration removes that slot's
     * root.
     */
    static Map<String, ItemStack> collectTopLevel(ServerPlayer player) {
        Map<String, ItemStack> stacks = new LinkedHashMap<>();
        // Keys identify the slot location; bindings are matched to stacks by contents UUID.
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            ItemStack stack = player.getInventory().items.get(i);
            if (!stack.isEmpty()) stacks.put("inventory:" + i, stack);
        }
        if (Config.scanArmorAndOffhand) {
            for (int i = 0; i < player.getInventory().armor.size(); i++) {
                ItemStack stack = player.getInventory().armor.get(i);
                if (!stack.isEmpty()) stacks.put("armor:" + i, stack);
            }
            for (int i = 0; i < player.getInventory().offhand.size(); i++) {
                ItemStack stack = player.getInventory().offhand.get(i);
                if (!stack.isEmpty()) stacks.put("offhand:" + i, stack);
            }
        }
        if (Config.scanCurios && ModList.get().isLoaded("curios")) CuriosSupport.collect(player, stacks);
        return stacks;
    }
}
