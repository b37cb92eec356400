package net.minecraft.server.level;

/**
 * Stand-in for Minecraft's ServerLevel (host): only the game time, which each tick advances.
 */
public final class ServerLevel {
    private long gameTime;

    public long getGameTime() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }
}
