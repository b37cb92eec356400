/*
 * Each Refined Storage entry point runs only when the config flag is on and the mod is loaded.
 * RefinedStorageIntegration is therefore reached only in that case, and otherwise calls do nothing
 * or return an empty list or zero.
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

final class RefinedStorageProvider {
    private RefinedStorageProvider() {
    }

    /**
     * This is the same check as RefinedStorageIntegration.isAvailable, but with the mod id written
     * out, so the two must change together.
     */
    static boolean isAvailable() {
        return Config.enableRefinedStorage && ModList.get().isLoaded("refinedstorage");
    }

    static void onContainerOpen(final ServerPlayer player, final AbstractContainerMenu menu) {
        if (isAvailable()) {
            RefinedStorageIntegration.onContainerOpen(player, menu);
        }
    }

    static void onContainerClose(final ServerPlayer player, final AbstractContainerMenu menu) {
        if (isAvailable()) {
            RefinedStorageIntegration.onContainerClose(player, menu);
        }
    }

    static void tick(final MinecraftServer server) {
        if (isAvailable()) {
            RefinedStorageIntegration.tick(server);
        }
    }

    static List<ItemStack> getCachedStacks(final ServerPlayer player) {
        return isAvailable() ? RefinedStorageIntegration.getCachedStacks(player) : List.of();
    }

    /**
     * When the mod is unavailable it returns 0, which callers read as nothing consumed from
     * storage.
     */
    static long consumeMatching(final ItemTask task, final ServerPlayer player, final long remaining) {
        return isAvailable() ? RefinedStorageIntegration.consumeMatching(task, player, remaining) : 0L;
    }

    static void removePlayer(final ServerPlayer player) {
        if (isAvailable()) {
            RefinedStorageIntegration.removePlayer(player);
        }
    }

    static void clear() {
        if (isAvailable()) {
            RefinedStorageIntegration.clear();
        }
    }
}
