package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

/**
 * Stand-in for Minecraft's ServerPlayer (host): a player on the server. Opening and closing a menu
 * set containerMenu and post PlayerContainerEvent.Open and Close, as the host does.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu() {
    };
    private final GameProfile gameProfile;
    public AbstractContainerMenu containerMenu = inventoryMenu;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile) {
        super(gameProfile.getId());
        this.server = server;
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public ServerLevel serverLevel() {
        return server.overworld();
    }

    public void openMenu(AbstractContainerMenu menu) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
    }

    public void closeContainer() {
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, containerMenu));
        containerMenu = inventoryMenu;
    }
}
