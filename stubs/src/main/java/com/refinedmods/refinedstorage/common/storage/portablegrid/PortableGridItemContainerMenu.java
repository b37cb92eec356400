package com.refinedmods.refinedstorage.common.storage.portablegrid;

import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;

/**
 * Stand-in for Refined Storage's PortableGridItemContainerMenu (outside code): the menu of a portable grid opened from an item.
 */
public class PortableGridItemContainerMenu extends AbstractPortableGridContainerMenu {
    public PortableGridItemContainerMenu(PortableGrid grid, SlotReference slotReference) {
        super(grid, slotReference);
    }
}
