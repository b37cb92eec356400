package com.refinedmods.refinedstorage.common.api.support.slotreference;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Refined Storage's SlotReference (outside code): the player inventory slot a menu was opened from.
 */
public final class SlotReference {
    private final int slot;

    public SlotReference(int slot) {
        this.slot = slot;
    }

    public Optional<ItemStack> resolve(Player player) {
        ItemStack stack = player.getInventory().getItem(slot);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }
}
