package net.neoforged.neoforge.items;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for NeoForge's ItemStackHandler (host): a fixed row of slots that holds stacks and gives
 * them up. Every change goes through onContentsChanged.
 */
public class ItemStackHandler implements IItemHandler {
    private final ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    @Override
    public int getSlots() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    /**
     * Returns what was (or, simulated, would be) taken; the slot gets a new stack of the rest.
     */
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = stacks[slot];
        int taken = Math.min(amount, existing.getCount());
        if (taken <= 0) {
            return ItemStack.EMPTY;
        }
        if (!simulate) {
            int left = existing.getCount() - taken;
            setStackInSlot(slot, left > 0 ? new ItemStack(existing.getItem(), left) : ItemStack.EMPTY);
        }
        return new ItemStack(existing.getItem(), taken);
    }

    protected void onContentsChanged(int slot) {
    }
}
