package com.refinedmods.refinedstorage.api.resource;

/**
 * Stand-in for Refined Storage's ResourceKey (outside code): a kind of resource a storage counts.
 */
public interface ResourceKey {
}
