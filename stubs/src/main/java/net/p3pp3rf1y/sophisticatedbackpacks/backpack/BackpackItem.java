package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.world.item.Item;

/**
 * Stand-in for Sophisticated Backpacks' BackpackItem (outside code): a backpack type with a number
 * of inventory slots.
 */
public class BackpackItem extends Item {
    private final int inventorySlots;

    public BackpackItem(int inventorySlots) {
        this.inventorySlots = inventorySlots;
    }

    public int getInventorySlots() {
        return inventorySlots;
    }
}
