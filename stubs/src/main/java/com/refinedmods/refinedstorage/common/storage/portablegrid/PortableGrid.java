package com.refinedmods.refinedstorage.common.storage.portablegrid;

import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.common.api.grid.Grid;

/**
 * Stand-in for Refined Storage's PortableGrid (outside code): a grid with its own storage and energy, active while it has
 * energy.
 */
public final class PortableGrid implements Grid {
    private final EnergyStorage energyStorage;
    private final RootStorage storage;

    public PortableGrid(EnergyStorage energyStorage, RootStorage storage) {
        this.energyStorage = energyStorage;
        this.storage = storage;
    }

    @Override
    public Storage getItemStorage() {
        return storage;
    }

    @Override
    public boolean isGridActive() {
        return energyStorage.getStored() > 0L;
    }
}
