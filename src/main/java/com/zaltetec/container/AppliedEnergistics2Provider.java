/*
 * Gate in front of AppliedEnergistics2Integration: each call checks the config switch and that the
 * ae2 mod is loaded before delegating, so the integration class, whose code uses AE2 types, is
 * only reached when AE2 is present. When unavailable, lifecycle calls do nothing, getCachedStacks
 * returns an empty list and consumeMatching returns zero.
 */
package com.zaltetec.container;

import com.zaltetec.Config;

import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

final class AppliedEnergistics2Provider {
    private AppliedEnergistics2Provider() {
    }

    /**
     * Same test as AppliedEnergistics2Integration.isAvailable, with the config flag read before
     * the mod list.
     */
    static boolean isAvailable() {
        return Config.enableAppliedEnergistics2 && ModList.get().isLoaded("ae2");
    }

    static void onContainerOpen(final ServerPlayer player, final AbstractContainerMenu menu) {
        if (isAvailable()) {
            AppliedEnergistics2Integration.onContainerOpen(player, menu);
        }
    }

    static void onContainerClose(final ServerPlayer player, final AbstractContainerMenu menu) {
        if (isAvailable()) {
            AppliedEnergistics2Integration.onContainerClose(player, menu);
        }
    }

    static void tick(final MinecraftServer server) {
        if (isAvailable()) {
            AppliedEnergistics2Integration.tick(server);
        }
    }

    static List<ItemStack> getCachedStacks(final ServerPlayer player) {
        return isAvailable() ? AppliedEnergistics2Integration.getCachedStacks(player) : List.of();
    }

    static long consumeMatching(final ItemTask task, final ServerPlayer player, final long remaining) {
        return isAvailable() ? AppliedEnergistics2Integration.consumeMatching(task, player, remaining) : 0;
    }

    static void removePlayer(final ServerPlayer player) {
        if (isAvailable()) {
            AppliedEnergistics2Integration.removePlayer(player);
        }
    }

    static void clear() {
        if (isAvailable()) {
            AppliedEnergistics2Integration.clear();
        }
    }
}
