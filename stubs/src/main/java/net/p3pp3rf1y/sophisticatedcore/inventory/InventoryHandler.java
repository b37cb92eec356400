package net.p3pp3rf1y.sophisticatedcore.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Stand-in for Sophisticated Core's InventoryHandler (outside code): a storage's item slots; every
 * listener hears each slot that changes.
 */
public class InventoryHandler extends ItemStackHandler {
    private final List<IntConsumer> listeners = new ArrayList<>();

    public InventoryHandler(int slots) {
        super(slots);
    }

    public void addListener(IntConsumer listener) {
        listeners.add(listener);
    }

    @Override
    protected void onContentsChanged(int slot) {
        listeners.forEach(listener -> listener.accept(slot));
    }
}
