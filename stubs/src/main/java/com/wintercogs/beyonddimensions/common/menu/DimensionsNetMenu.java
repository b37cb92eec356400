package com.wintercogs.beyonddimensions.common.menu;

import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Stand-in for Beyond Dimensions' DimensionsNetMenu (outside code): the menu of a net; storage is what it shows.
 */
public class DimensionsNetMenu extends AbstractContainerMenu {
    public final Object storage;

    public DimensionsNetMenu(Object storage) {
        this.storage = storage;
    }
}
