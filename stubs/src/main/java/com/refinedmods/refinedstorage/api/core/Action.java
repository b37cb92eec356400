package com.refinedmods.refinedstorage.api.core;

/**
 * Stand-in for Refined Storage's Action (outside code): SIMULATE only reports what would happen.
 */
public enum Action {
    SIMULATE,
    EXECUTE
}
