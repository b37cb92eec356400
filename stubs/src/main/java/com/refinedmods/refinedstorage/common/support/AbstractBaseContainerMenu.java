package com.refinedmods.refinedstorage.common.support;

import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;

import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Stand-in for Refined Storage's AbstractBaseContainerMenu (outside code): a menu that may have been opened from an item slot.
 */
public abstract class AbstractBaseContainerMenu extends AbstractContainerMenu {
    private final SlotReference disabledSlot;

    protected AbstractBaseContainerMenu(SlotReference disabledSlot) {
        this.disabledSlot = disabledSlot;
    }
}
