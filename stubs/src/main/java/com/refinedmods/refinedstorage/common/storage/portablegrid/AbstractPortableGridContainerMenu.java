package com.refinedmods.refinedstorage.common.storage.portablegrid;

import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.grid.AbstractGridContainerMenu;

/**
 * Stand-in for Refined Storage's AbstractPortableGridContainerMenu (outside code): a menu showing a portable grid.
 */
public abstract class AbstractPortableGridContainerMenu extends AbstractGridContainerMenu {
    protected AbstractPortableGridContainerMenu(PortableGrid grid, SlotReference disabledSlot) {
        super(grid, disabledSlot);
    }
}
