package com.refinedmods.refinedstorage.api.network.impl.node.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for Refined Storage's GridWatcherManager (outside code): the watchers of a grid, told when it turns active or
 * inactive.
 */
public final class GridWatcherManager {
    private final List<Consumer<Boolean>> watchers = new ArrayList<>();

    public void addWatcher(Consumer<Boolean> watcher) {
        watchers.add(watcher);
    }

    public void activeChanged(boolean active) {
        watchers.forEach(watcher -> watcher.accept(active));
    }
}
