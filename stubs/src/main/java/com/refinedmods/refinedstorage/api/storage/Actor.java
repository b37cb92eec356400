package com.refinedmods.refinedstorage.api.storage;

/**
 * Stand-in for Refined Storage's Actor (outside code): who inserts or extracts.
 */
public interface Actor {
}
