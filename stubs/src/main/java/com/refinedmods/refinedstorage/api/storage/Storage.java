package com.refinedmods.refinedstorage.api.storage;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

/**
 * Stand-in for Refined Storage's Storage (outside code): takes in and gives up resources; each call returns the amount moved.
 */
public interface Storage {
    long insert(ResourceKey resource, long amount, Action action, Actor actor);

    long extract(ResourceKey resource, long amount, Action action, Actor actor);
}
