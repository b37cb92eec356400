package com.wintercogs.beyonddimensions.api.storage.key.impl;

import com.wintercogs.beyonddimensions.api.storage.key.IStackKey;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Beyond Dimensions' ItemStackKey (outside code): an item as a storage key.
 */
public record ItemStackKey(Item item) implements IStackKey<ItemStack> {
    public ItemStack copyStack() {
        return copyStackWithCount(1L);
    }

    public ItemStack copyStackWithCount(long count) {
        return new ItemStack(item, (int) count);
    }
}
