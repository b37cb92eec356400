package com.refinedmods.refinedstorage.api.network.energy;

/**
 * Stand-in for Refined Storage's EnergyNetworkComponent (outside code): a network's energy.
 */
public final class EnergyNetworkComponent {
    private final EnergyStorage storage;

    public EnergyNetworkComponent(EnergyStorage storage) {
        this.storage = storage;
    }

    public long getStored() {
        return storage.getStored();
    }
}
