package com.mojang.authlib;

import java.util.UUID;

/**
 * Stand-in for authlib's GameProfile (host): a player's id and name, with no sign-in service.
 */
public final class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
