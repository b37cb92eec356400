/*
 * Guards every Beyond Dimensions entry point behind the config switch and a loaded-mod check, and
 * forwards to BeyondDimensionsIntegration only when both hold. When either fails, queries return
 * an empty list or zero and the other calls do nothing, so ContainerScanManager can call it
 * unconditionally.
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

final class BeyondDimensionsProvider {
    private BeyondDimensionsProvider() {
    }

    /**
     * Evaluated on each call rather than stored, so a config change applies from the next call.
     */
    static boolean isAvailable() {
        return Config.enableBeyondDimensions && ModList.get().isLoaded("beyonddimensions");
    }

    static void onContainerOpen(ServerPlayer player, AbstractContainerMenu menu) {
        if (isAvailable()) {
            BeyondDimensionsIntegration.onContainerOpen(player, menu);
        }
    }

    static void onContainerClose(ServerPlayer player, AbstractContainerMenu menu) {
        if (isAvailable()) {
            BeyondDimensionsIntegration.onContainerClose(player, menu);
        }
    }

    static void tick(MinecraftServer server) {
        if (isAvailable()) {
            BeyondDimensionsIntegration.tick(server);
        }
    }

    static List<ItemStack> getCachedStacks(ServerPlayer player) {
        return isAvailable() ? BeyondDimensionsIntegration.getCachedStacks(player) : List.of();
    }

    /**
     * Zero means nothing was taken, which ContainerScanManager counts as no progress.
     */
    static long consumeMatching(ItemTask task, ServerPlayer player, long remaining) {
        return isAvailable() ? BeyondDimensionsIntegration.consumeMatching(task, player, remaining) : 0L;
    }

    static void removePlayer(ServerPlayer player) {
        if (isAvailable()) {
            BeyondDimensionsIntegration.removePlayer(player);
        }
    }

    static void clear() {
        if (isAvailable()) {
            BeyondDimensionsIntegration.clear();
        }
    }
}
