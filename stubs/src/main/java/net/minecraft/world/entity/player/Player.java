package net.minecraft.world.entity.player;

import java.util.UUID;

/**
 * Stand-in for Minecraft's Player (host): an entity with a UUID and an inventory.
 */
public abstract class Player {
    private final UUID uuid;
    private final Inventory inventory = new Inventory();

    protected Player(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
