package com.refinedmods.refinedstorage.api.network.energy;

import com.refinedmods.refinedstorage.api.core.Action;

/**
 * Stand-in for Refined Storage's EnergyStorage (outside code): stored energy that extraction drains.
 */
public final class EnergyStorage {
    private long stored;

    public EnergyStorage(long stored) {
        this.stored = stored;
    }

    public long getStored() {
        return stored;
    }

    public long extract(long amount, Action action) {
        long extracted = Math.min(amount, stored);
        if (action == Action.EXECUTE) {
            stored -= extracted;
        }
        return extracted;
    }
}
