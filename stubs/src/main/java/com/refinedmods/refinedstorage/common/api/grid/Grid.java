package com.refinedmods.refinedstorage.common.api.grid;

import com.refinedmods.refinedstorage.api.storage.Storage;

/**
 * Stand-in for Refined Storage's Grid (outside code): what a grid menu shows and whether it works.
 */
public interface Grid {
    Storage getItemStorage();

    boolean isGridActive();
}
