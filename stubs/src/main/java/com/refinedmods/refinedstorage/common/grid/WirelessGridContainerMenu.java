package com.refinedmods.refinedstorage.common.grid;

import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;

/**
 * Stand-in for Refined Storage's WirelessGridContainerMenu (outside code): the menu of a wireless grid opened from an item.
 */
public class WirelessGridContainerMenu extends AbstractGridContainerMenu {
    public WirelessGridContainerMenu(WirelessGrid grid, SlotReference slotReference) {
        super(grid, slotReference);
    }
}
