/*
 * Keeps a per-player cache of item amounts in a Beyond Dimensions network while its menu is open,
 * and takes items from that network for quest tasks. Opening a DimensionsNetMenu creates a Binding
 * that subscribes to storage changes and fills its cache a few keys per server tick. tick drives
 * those batches and drops bindings whose player left or whose net is gone. Until a scan completes
 * the binding is not ready, so getCachedStacks yields nothing and consumeMatching takes nothing.
 * Changes and finished scans call ContainerScanManager.requestDetection so quest detection reruns
 * with fresh stacks.
 */
package com.zaltetec.container;

import com.zaltetec.Config;
import com.mojang.logging.LogUtils;
import com.wintercogs.beyonddimensions.api.dimensionnet.DimensionsNet;
import com.wintercogs.beyonddimensions.api.dimensionnet.UnifiedStorage;
import com.wintercogs.beyonddimensions.api.storage.key.IStackKey;
import com.wintercogs.beyonddimensions.api.storage.key.KeyAmount;
import com.wintercogs.beyonddimensions.api.storage.key.impl.ItemStackKey;
import com.wintercogs.beyonddimensions.common.menu.DimensionsNetMenu;

import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

final class BeyondDimensionsIntegration {
    private static final String MOD_ID = "beyonddimensions";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One binding per player UUID, shared by all static methods with no locking; onContainerOpen
     * closes and replaces a player's old binding when the storage differs.
     */
    private static final Map<UUID, Binding> BINDINGS = new HashMap<>();

    private BeyondDimensionsIntegration() {
    }

    static boolean isAvailable() {
        return Config.enableBeyondDimensions && ModList.get().isLoaded(MOD_ID);
    }

    /**
     * Binds only when the menu is a DimensionsNetMenu backed by a UnifiedStorage with a non-null
     * net. Reopening the same storage keeps the binding and its cache and only repoints it at the
     * new menu, so onContainerClose matches. A different storage closes the old binding first so
     * its subscriptions are released.
     */
    static void onContainerOpen(ServerPlayer player, AbstractContainerMenu menu) {
        if (!isAvailable() || !(menu instanceof DimensionsNetMenu netMenu) || !(netMenu.storage instanceof UnifiedStorage unifiedStorage)) {
            return;
        }

        DimensionsNet net = unifiedStorage.getNet();
        if (net == null) {
            return;
        }

        Binding oldBinding = BINDINGS.get(player.getUUID());
        if (oldBinding != null && oldBinding.storage == unifiedStorage) {
            oldBinding.menu = menu;
            ContainerScanManager.requestDetection(player);
            return;
        }

        if (oldBinding != null) {
            oldBinding.close();
        }

        Binding binding = new Binding(player, menu, unifiedStorage);
        BINDINGS.put(player.getUUID(), binding);
        binding.startScan();
    }

    static void onContainerClose(ServerPlayer player, AbstractContainerMenu menu) {
        Binding binding = BINDINGS.get(player.getUUID());
        // Closes of any menu other than the bound one are ignored, so closing a stale menu cannot
        // end a newer binding.
        if (binding == null || binding.menu != menu) {
            return;
        }

        BINDINGS.remove(player.getUUID());
        binding.close();
        // Detection reruns so the player's snapshot no longer includes this network's stacks.
        ContainerScanManager.requestDetection(player);
    }

    static void tick(MinecraftServer server) {
        // Removing through the entry set lets bindings be dropped mid-iteration. Offline players
        // and unusable bindings are closed, and online players among them get a fresh detection;
        // every other binding advances its scan.
        BINDINGS.entrySet().removeIf(entry -> {
            var player = server.getPlayerList().getPlayer(entry.getKey());
            Binding binding = entry.getValue();
            if (player == null || !binding.isUsable()) {
                binding.close();
                if (player != null) {
                    ContainerScanManager.requestDetection(player);
                }
                return true;
            }

            binding.processBatch();
            return false;
        });
    }

    static List<ItemStack> getCachedStacks(ServerPlayer player) {
        Binding binding = BINDINGS.get(player.getUUID());
        return binding == null ? List.of() : binding.getCachedStacks();
    }

    /**
     * Returns how many items were taken, never more than remaining. It returns 0 when consuming is
     * off, nothing is owed, or the binding is absent, still scanning or unusable.
     */
    static long consumeMatching(ItemTask task, ServerPlayer player, long remaining) {
        if (!Config.consumeFromBeyondDimensions || remaining <= 0) {
            return 0L;
        }

        Binding binding = BINDINGS.get(player.getUUID());
        if (binding == null || !binding.ready || !binding.isUsable()) {
            return 0L;
        }

        // Matches are copied out first because extraction changes binding.cached, through
        // updateKey and possibly through onDelta, which would break iteration over that HashMap.
        Map<ItemStackKey, Long> candidates = new HashMap<>();
        binding.cached.forEach((key, amount) -> {
            if (amount > 0 && task.test(key.copyStack())) {
                candidates.put(key, amount);
            }
        });

        long consumed = 0L;
        // HashMap order decides which matching keys are drained first. Example: remaining 10 with
        // matches of 6 and 8 requests 6, then min(8, 4) = 4, returning 10.
        for (var entry : candidates.entrySet()) {
            if (consumed >= remaining) {
                break;
            }
            long requested = Math.min(entry.getValue(), remaining - consumed);
            KeyAmount extracted = binding.storage.extract(entry.getKey(), requested, false, false);
            // The reported amount is clamped into 0..requested, so a larger or negative report
            // cannot overcount progress.
            long actual = Math.min(requested, Math.max(0L, extracted.amount()));
            if (actual > 0) {
                consumed += actual;
                // Rereads the stored amount without requesting detection.
                binding.updateKey(entry.getKey(), false);
            }
        }
        return consumed;
    }

    static void removePlayer(ServerPlayer player) {
        Binding binding = BINDINGS.remove(player.getUUID());
        if (binding != null) {
            binding.close();
        }
    }

    static void clear() {
        BINDINGS.values().forEach(Binding::close);
        BINDINGS.clear();
    }

    /**
     * Holds one player's subscriptions to a storage and the cached positive amounts per item key.
     * Once closed it ignores callbacks and stays closed.
     */
    private static final class Binding {
        final ServerPlayer player;
        AbstractContainerMenu menu;
        final UnifiedStorage storage;
        final Map<ItemStackKey, Long> cached = new HashMap<>();
        /**
         * Keys refreshed by onDelta while a scan runs, so the scan does not reread them.
         */
        final Set<ItemStackKey> changedDuringScan = new HashSet<>();
        AutoCloseable deltaSubscription;
        AutoCloseable anySubscription;
        /**
         * Scan cursor: the keys captured by startScan and the next position processBatch reads.
         */
        List<ItemStackKey> initialKeys = List.of();
        int initialIndex;
        boolean scanning;
        boolean ready;
        boolean closed;

        Binding(ServerPlayer player, AbstractContainerMenu menu, UnifiedStorage storage) {
            this.player = player;
            this.menu = menu;
            this.storage = storage;
            // Both subscriptions name this binding as owner, and close releases them.
            this.deltaSubscription = storage.subscribeDelta(this, this::onDelta);
            this.anySubscription = storage.subscribeAny(this, this::onAnyChange);
        }

        /**
         * Restarts from scratch by clearing the cache and capturing the item keys with positive
         * amounts. ready stays false until processBatch reaches the end. Runs on bind and again on
         * every onAnyChange.
         */
        void startScan() {
            cached.clear();
            changedDuringScan.clear();
            List<ItemStackKey> keys = new ArrayList<>();
            for (KeyAmount entry : storage.getStorage()) {
                if (entry.amount() > 0 && entry.key() instanceof ItemStackKey itemKey) {
                    keys.add(itemKey);
                }
            }
            this.initialKeys = keys;
            this.initialIndex = 0;
            this.scanning = true;
            this.ready = false;
        }

        void processBatch() {
            if (closed || !scanning) {
                return;
            }

            // At least one key is read per tick even if the setting is zero or negative. Example:
            // a budget of 64 over 200 keys takes four ticks: 64, 64, 64, then 8.
            int budget = Math.max(1, Config.maxBeyondDimensionsEntriesPerPlayerPerTick);
            while (budget-- > 0 && initialIndex < initialKeys.size()) {
                ItemStackKey key = initialKeys.get(initialIndex++);
                // Keys already refreshed by a delta during the scan are skipped once
                if (!changedDuringScan.remove(key)) {
                    updateKey(key, false);
                }
            }

            // Also true on the first batch when the storage held no items, so an empty net becomes
            // ready at once.
            if (initialIndex >= initialKeys.size()) {
                scanning = false;
                ready = true;
                ContainerScanManager.requestDetection(player);
            }
        }

        /**
         * size and insert are unused; the current amount is reread from storage instead.
         */
        void onDelta(IStackKey<?> key, long size, boolean insert) {
            if (closed || !(key instanceof ItemStackKey itemKey)) {
                return;
            }

            if (scanning) {
                changedDuringScan.add(itemKey);
            }
            // During a scan no detection is requested here; the scan's completion requests one.
            updateKey(itemKey, ready);
        }

        /**
         * A general change carries no key, so the cache is rebuilt by a new scan.
         */
        void onAnyChange() {
            if (!closed) {
                startScan();
            }
        }

        /**
         * Sets the cached amount to what storage reports now. Zero or below drops the key, which
         * keeps cached free of empty entries.
         */
        void updateKey(ItemStackKey key, boolean requestDetection) {
            long amount = storage.getStackByKey(key).amount();
            if (amount > 0) {
                cached.put(key, amount);
            } else {
                cached.remove(key);
            }

            if (requestDetection) {
                ContainerScanManager.requestDetection(player);
            }
        }

        /**
         * False after close, or once the net is null or marked deleted; tick then drops the
         * binding.
         */
        boolean isUsable() {
            DimensionsNet net = storage.getNet();
            return !closed && net != null && !net.deleted;
        }

        List<ItemStack> getCachedStacks() {
            if (!ready) {
                return List.of();
            }

            List<ItemStack> result = new ArrayList<>(cached.size());
            int clampedEntries = 0;
            for (var entry : cached.entrySet()) {
                long amount = entry.getValue();
                if (amount <= 0) {
                    continue;
                }

                // Counts above int range are clamped, e.g. 3,000,000,000 becomes 2,147,483,647,
                // and tallied for a single debug line per call.
                if (amount > Integer.MAX_VALUE) {
                    clampedEntries++;
                }

                long stackAmount = Math.min(Integer.MAX_VALUE, amount);
                ItemStack stack = entry.getKey().copyStackWithCount(stackAmount);
                if (!stack.isEmpty()) {
                    result.add(stack);
                }
            }

            if (clampedEntries > 0) {
                LOGGER.debug(
                        "Clamped {} Beyond Dimensions item stack counts to Integer.MAX_VALUE for player {} (total entries={})",
                        clampedEntries,
                        player.getGameProfile().getName(),
                        cached.size()
                );
            }

            return result;
        }

        /**
         * Idempotent. It unsubscribes and empties all state, so late callbacks and later calls see
         * a closed, not-ready binding.
         */
        void close() {
            if (closed) {
                return;
            }

            closed = true;
            closeSubscription(deltaSubscription);
            closeSubscription(anySubscription);
            deltaSubscription = null;
            anySubscription = null;
            cached.clear();
            changedDuringScan.clear();
            initialKeys = List.of();
            scanning = false;
            ready = false;
        }

        /**
         * Failures while closing are swallowed so the rest of close still runs.
         */
        private static void closeSubscription(AutoCloseable subscription) {
            if (subscription == null) {
                return;
            }
            try {
                subscription.close();
            } catch (Exception ignored) {
            }
        }
    }
}
