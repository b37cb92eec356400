package com.refinedmods.refinedstorage.common.security;

/**
 * Stand-in for Refined Storage's BuiltinPermission (outside code): what a network's security can allow.
 */
public enum BuiltinPermission {
    INSERT,
    EXTRACT
}
