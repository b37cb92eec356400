/*
 * Mod entry point. The constructor hooks config events to Config and registers the spec, then
 * subscribes this instance to game events and initializes the scan manager. Each handler forwards
 * server ticks, container opens and closes, logouts and shutdown to ContainerScanManager.
 */
package com.zaltetec;

import com.zaltetec.container.ContainerScanManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(Zaltetec.MODID)
public final class Zaltetec {
    public static final String MODID = "zaltetec";

    public Zaltetec(IEventBus modEventBus, ModContainer modContainer) {
        // Config events fire on the mod bus, so the sync handlers are added there rather than on
        // the game bus.
        modEventBus.addListener(Config::onLoading);
        modEventBus.addListener(Config::onReloading);
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        // Registering the instance subscribes its non-static @SubscribeEvent methods below.
        NeoForge.EVENT_BUS.register(this);
        ContainerScanManager.init();
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        ContainerScanManager.tick(event.getServer());
    }

    @SubscribeEvent
    public void onContainerOpen(PlayerContainerEvent.Open event) {
        // Only server-side players are forwarded; events for other player types are ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            ContainerScanManager.onContainerOpen(player, event.getContainer());
        }
    }

    @SubscribeEvent
    public void onContainerClose(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ContainerScanManager.onContainerClose(player, event.getContainer());
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        ContainerScanManager.removePlayer(event.getEntity());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Clearing on shutdown drops any per-player scan state before the server stops.
        ContainerScanManager.clear();
    }
}
