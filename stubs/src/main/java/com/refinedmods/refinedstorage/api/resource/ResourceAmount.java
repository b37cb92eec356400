package com.refinedmods.refinedstorage.api.resource;

/**
 * Stand-in for Refined Storage's ResourceAmount (outside code): a resource and how much of it there is.
 */
public record ResourceAmount(ResourceKey resource, long amount) {
}
