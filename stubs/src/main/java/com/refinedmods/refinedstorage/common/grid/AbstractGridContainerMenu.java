package com.refinedmods.refinedstorage.common.grid;

import com.refinedmods.refinedstorage.common.api.grid.Grid;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.support.AbstractBaseContainerMenu;

/**
 * Stand-in for Refined Storage's AbstractGridContainerMenu (outside code): a menu showing a grid.
 */
public abstract class AbstractGridContainerMenu extends AbstractBaseContainerMenu {
    private final Grid grid;

    protected AbstractGridContainerMenu(Grid grid, SlotReference disabledSlot) {
        super(disabledSlot);
        this.grid = grid;
    }
}
