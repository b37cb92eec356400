/*
 * Connects the container integrations to FTB Quests item detection and consumption. Providers
 * request detection for a player. Once per server tick, after every provider has ticked, each
 * queued player gets one detection run against a snapshot gathered from all providers' cached
 * stacks. That snapshot is held in a thread-local only for the duration of the
 * FTBQuestsInventoryListener.detect call, so getActiveSnapshot returns it only to code running
 * inside that call on the same thread. consumeMatching draws items for a consuming task from the
 * providers in a fixed order until the task's remaining progress is met.
 */
package com.zaltetec.container;

import com.zaltetec.Config;
import com.mojang.logging.LogUtils;

import dev.architectury.event.EventResult;
import dev.ftb.mods.ftbquests.events.ObjectCompletedEvent;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;
import dev.ftb.mods.ftbquests.util.FTBQuestsInventoryListener;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public final class ContainerScanManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by UUID, so any number of requests within a tick yield one detection per player.
     */
    private static final Set<UUID> PENDING_DETECTIONS = new ObjectOpenHashSet<>();
    private static final ThreadLocal<ActiveSnapshot> ACTIVE_SNAPSHOT = new ThreadLocal<>();

    private ContainerScanManager() {
    }

    public static void init() {
        // Completing a quest queues detection for each online member.
        ObjectCompletedEvent.QUEST.register((ObjectCompletedEvent.QuestEvent event) -> {
            event.getOnlineMembers().forEach(ContainerScanManager::requestDetection);
            return EventResult.pass();
        });
    }

    /**
     * Providers tick before pending detections are processed, so requests they raise this tick are
     * handled in the same tick.
     */
    public static void tick(MinecraftServer server) {
        if (SophisticatedBackpacksProvider.isAvailable()) {
            SophisticatedBackpacksProvider.tick(server);
        }
        RefinedStorageProvider.tick(server);
        AppliedEnergistics2Provider.tick(server);
        BeyondDimensionsProvider.tick(server);
        processPendingDetections(server);
    }

    public static void onContainerOpen(ServerPlayer player, AbstractContainerMenu menu) {
        RefinedStorageProvider.onContainerOpen(player, menu);
        AppliedEnergistics2Provider.onContainerOpen(player, menu);
        BeyondDimensionsProvider.onContainerOpen(player, menu);
    }

    public static void onContainerClose(ServerPlayer player, AbstractContainerMenu menu) {
        RefinedStorageProvider.onContainerClose(player, menu);
        AppliedEnergistics2Provider.onContainerClose(player, menu);
        BeyondDimensionsProvider.onContainerClose(player, menu);
    }

    static void requestDetection(ServerPlayer player) {
        if (player != null) {
            PENDING_DETECTIONS.add(player.getUUID());
        }
    }

    private static void processPendingDetections(MinecraftServer server) {
        if (PENDING_DETECTIONS.isEmpty()) {
            return;
        }

        // The set is copied and cleared before the loop, so requests made during detection go into
        // the next tick's set instead of altering this one.
        Set<UUID> requests = new HashSet<>(PENDING_DETECTIONS);
        PENDING_DETECTIONS.clear();
        for (UUID uuid : requests) {
            var player = server.getPlayerList().getPlayer(uuid);
            // Players who went offline since the request are skipped.
            if (player == null) {
                continue;
            }

            detectWithSnapshot(player, buildContainerSnapshot(player));
        }
    }

    private static List<ItemStack> buildContainerSnapshot(ServerPlayer player) {
        List<ItemStack> snapshot = new ArrayList<>();
        snapshot.addAll(SophisticatedBackpacksProvider.getCachedStacks(player));
        snapshot.addAll(RefinedStorageProvider.getCachedStacks(player));
        snapshot.addAll(AppliedEnergistics2Provider.getCachedStacks(player));
        var beyondDimensionsStacks = BeyondDimensionsProvider.getCachedStacks(player);
        snapshot.addAll(beyondDimensionsStacks);
        LOGGER.debug("Built FTB Quests snapshot with {} Beyond Dimensions stacks for player {}", beyondDimensionsStacks.size(), player.getGameProfile().getName());
        return snapshot;
    }

    public static void consumeMatching(ItemTask task, TeamData teamData, ServerPlayer player, ItemStack craftedItem) {
        // Precedence groups the four negated flags together. The method returns early when all
        // consume options are off, when a crafted item is present, when the task does not consume
        // resources, or when the task is already complete.
        if (!Config.consumeFromContainers
                && !Config.consumeFromRefinedStorage
                && !Config.consumeFromAppliedEnergistics2
                && !Config.consumeFromBeyondDimensions
                || !craftedItem.isEmpty()
                || !task.consumesResources()
                || teamData.isCompleted(task)) {
            return;
        }

        // Example: a max progress of 10 with 4 recorded leaves 6 to take.
        long remaining = task.getMaxProgress() - teamData.getProgress(task);
        if (remaining <= 0L) {
            return;
        }

        boolean changed = false;
        // Each provider is asked only for what is still missing. If backpacks supply 2 of 6,
        // Refined Storage is asked for 4, and later providers are skipped once remaining reaches
        // zero.
        long consumed = SophisticatedBackpacksProvider.consumeMatching(task, player, remaining);
        if (consumed > 0L) {
            changed = true;
            teamData.addProgress(task, consumed);
            remaining -= consumed;
        }

        if (remaining > 0L) {
            consumed = RefinedStorageProvider.consumeMatching(task, player, remaining);
            if (consumed > 0L) {
                changed = true;
                teamData.addProgress(task, consumed);
                remaining -= consumed;
            }
        }

        if (remaining > 0L) {
            consumed = AppliedEnergistics2Provider.consumeMatching(task, player, remaining);
            if (consumed > 0L) {
                changed = true;
                teamData.addProgress(task, consumed);
                remaining -= consumed;
            }
        }

        if (remaining > 0L) {
            consumed = BeyondDimensionsProvider.consumeMatching(task, player, remaining);
            if (consumed > 0L) {
                changed = true;
                teamData.addProgress(task, consumed);
                remaining -= consumed;
            }
        }

        // The player's inventory and open menu are synced only when something was actually taken.
        if (changed) {
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Matches the player by identity; any other player, or a call outside detection, gets an empty
     * list.
     */
    public static List<ItemStack> getActiveSnapshot(ServerPlayer player) {
        ActiveSnapshot active = ACTIVE_SNAPSHOT.get();
        return active != null && active.player == player ? active.items : List.of();
    }

    private static void detectWithSnapshot(ServerPlayer player, List<ItemStack> snapshot) {
        ACTIVE_SNAPSHOT.set(new ActiveSnapshot(player, snapshot));
        try {
            FTBQuestsInventoryListener.detect(player, ItemStack.EMPTY, 0L);
        } finally {
            ACTIVE_SNAPSHOT.remove();
        }
    }

    public static void removePlayer(Player player) {
        if (player == null) {
            return;
        }

        UUID uuid = player.getUUID();
        PENDING_DETECTIONS.remove(uuid);
        // Provider state is released only for server-side players.
        if (player instanceof ServerPlayer serverPlayer) {
            SophisticatedBackpacksProvider.removePlayer(serverPlayer);
            RefinedStorageProvider.removePlayer(serverPlayer);
            AppliedEnergistics2Provider.removePlayer(serverPlayer);
            BeyondDimensionsProvider.removePlayer(serverPlayer);
        }
    }

    public static void clear() {
        PENDING_DETECTIONS.clear();
        SophisticatedBackpacksProvider.clear();
        RefinedStorageProvider.clear();
        AppliedEnergistics2Provider.clear();
        BeyondDimensionsProvider.clear();
        // ThreadLocal.remove affects only the calling thread.
        ACTIVE_SNAPSHOT.remove();
    }

    /**
     * Pairs the player being detected with the stacks built for them.
     */
    private static final class ActiveSnapshot {
        final ServerPlayer player;
        final List<ItemStack> items;

        ActiveSnapshot(ServerPlayer player, List<ItemStack> items) {
            this.player = player;
            this.items = items;
        }
    }
}
