package com.refinedmods.refinedstorage.common.grid;

import com.refinedmods.refinedstorage.api.network.impl.node.grid.GridWatcherManager;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.common.api.grid.Grid;
import com.refinedmods.refinedstorage.common.api.support.network.item.NetworkItemContext;

/**
 * Stand-in for Refined Storage's WirelessGrid (outside code): a grid opened from an item, showing its network's storage while
 * the item's context is active.
 */
public final class WirelessGrid implements Grid {
    private final NetworkItemContext context;
    private final GridWatcherManager watchers = new GridWatcherManager();

    public WirelessGrid(NetworkItemContext context) {
        this.context = context;
    }

    @Override
    public Storage getItemStorage() {
        return context.resolveNetwork().map(network -> network.getComponent(RootStorage.class)).orElse(null);
    }

    @Override
    public boolean isGridActive() {
        return context.isActive();
    }
}
