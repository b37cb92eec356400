package com.refinedmods.refinedstorage.common.api.security;

import com.refinedmods.refinedstorage.common.security.BuiltinPermission;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for Refined Storage's PlatformSecurityNetworkComponent (outside code): a network's security; the stand-in grants
 * the same permissions to every player.
 */
public final class PlatformSecurityNetworkComponent {
    private final Set<BuiltinPermission> allowed;

    public PlatformSecurityNetworkComponent(Set<BuiltinPermission> allowed) {
        this.allowed = allowed;
    }

    public boolean isAllowed(BuiltinPermission permission, ServerPlayer player) {
        return allowed.contains(permission);
    }
}
