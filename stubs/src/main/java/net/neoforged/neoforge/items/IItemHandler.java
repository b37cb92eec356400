package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for NeoForge's IItemHandler (host): a row of item slots.
 */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);
}
