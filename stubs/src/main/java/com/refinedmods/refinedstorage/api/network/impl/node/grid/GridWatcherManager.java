package com.refinedmods.refinedstorage.api.network.impl.node.grid;

/**
 * Stand-in for Refined Storage's GridWatcherManager (outside code): the watchers of a grid are the
 * screens of the players looking at it, told when it turns active or inactive.
 */
public final class GridWatcherManager {
    /**
     * The stand-in has no clients, so no screen watches a grid and there is no one to tell.
     */
    public void activeChanged(boolean active) {
    }
}
