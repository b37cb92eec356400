package net.minecraft.world.inventory;

/**
 * Stand-in for Minecraft's AbstractContainerMenu (host): a menu a player has open.
 */
public abstract class AbstractContainerMenu {
    /**
     * The host would send changed slots to the client; this stand-in has no client.
     */
    public void broadcastChanges() {
    }
}
