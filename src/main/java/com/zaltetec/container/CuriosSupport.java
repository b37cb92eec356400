package com.zaltetec.container;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Reads a player's equipped Curios slots, either adding the non-empty stacks to a map or checking
 * whether a given stack instance is equipped.
 */
final class CuriosSupport {
    private CuriosSupport() {
    }

    /**
     * Keys are "curios:" plus the slot index, and an existing entry with the same key is
     * overwritten.
     */
    static void collect(ServerPlayer player, Map<String, ItemStack> stacks) {
        CuriosApi.getCuriosInventory(player).ifPresent(curiosHandler -> {
            for (int slot = 0; slot < curiosHandler.getEquippedCurios().getSlots(); slot++) {
                ItemStack stack = curiosHandler.getEquippedCurios().getStackInSlot(slot);
                if (!stack.isEmpty()) {
                    stacks.put("curios:" + slot, stack);
                }
            }
        });
    }

    static boolean contains(ServerPlayer player, ItemStack target) {
        // A one-element array lets the lambda set the result. Nothing is found when the player has
        // no Curios inventory.
        final boolean[] found = {false};
        CuriosApi.getCuriosInventory(player).ifPresent(curiosHandler -> {
            for (int slot = 0; slot < curiosHandler.getEquippedCurios().getSlots(); slot++) {
                // Compares by reference, so an equal but distinct stack does not count. The return
                // below exits only the lambda, which ends the loop.
                if (curiosHandler.getEquippedCurios().getStackInSlot(slot) == target) {
                    found[0] = true;
                    return;
                }
            }
        });
        return found[0];
    }
}
