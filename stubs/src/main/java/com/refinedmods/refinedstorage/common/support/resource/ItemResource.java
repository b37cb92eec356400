package com.refinedmods.refinedstorage.common.support.resource;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Refined Storage's ItemResource (outside code): an item as a storage resource.
 */
public record ItemResource(Item item) implements ResourceKey {
    public ItemStack toItemStack() {
        return toItemStack(1L);
    }

    public ItemStack toItemStack(long amount) {
        return new ItemStack(item, (int) amount);
    }
}
