/*
 * Mirrors the items visible through an open AE2 portable terminal (no grid, with its own storage
 * and energy) or wireless terminal (reached through a grid) into snapshots that FTB Quests item
 * tasks can detect and consume. onContainerOpen builds one Binding per player, and wireless
 * bindings on the same grid share one NetworkCache. tick drops bindings whose player, source item
 * or grid link is gone, then refreshes snapshots on a configured interval. getCachedStacks reads
 * the snapshots, and consumeMatching extracts matching items through AE2 powered extraction and
 * patches the cached counts so they stay current until the next refresh. Opening, closing and
 * refreshes that change counts ask ContainerScanManager for a new detection pass.
 */
package com.zaltetec.container;

import appeng.api.config.Actionable;
import appeng.api.implementations.menuobjects.IPortableTerminal;
import appeng.api.implementations.menuobjects.ItemMenuHost;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.ITerminalHost;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageHelper;
import appeng.menu.locator.ItemMenuHostLocator;
import appeng.menu.me.common.MEStorageMenu;

import com.zaltetec.Config;
import com.mojang.logging.LogUtils;

import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Mirrors the item contents of an open AE2 portable or wireless terminal so FTB Quests item
 * detection and consumption can use them.
 */
final class AppliedEnergistics2Integration {
    private static final String MOD_ID = "ae2";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One binding per player UUID, so a player mirrors at most one terminal at a time and opening
     * a different one replaces the previous binding.
     */
    private static final Map<UUID, Binding> BINDINGS = new HashMap<>();
    /**
     * Shared caches are keyed by grid identity, so wireless bindings on one grid read one
     * snapshot; a cache unregisters itself when its last binding closes.
     */
    private static final Map<IGrid, NetworkCache> NETWORK_CACHES = new IdentityHashMap<>();

    private AppliedEnergistics2Integration() {
    }

    static boolean isAvailable() {
        return Config.enableAppliedEnergistics2 && ModList.get().isLoaded(MOD_ID);
    }

    /**
     * Binds only two host shapes: a portable terminal that is not an action host and has no grid,
     * or one that is an action host and does reach a grid. Any other host, a missing inventory or
     * a missing energy source returns early and leaves the player's current binding untouched.
     */
    static void onContainerOpen(final ServerPlayer player, final AbstractContainerMenu menu) {
        if (!isAvailable() || !(menu instanceof final MEStorageMenu storageMenu)) {
            return;
        }

        final ITerminalHost host = storageMenu.getHost();
        final boolean portableHost = host instanceof IPortableTerminal && !(host instanceof IActionHost);
        final boolean wirelessHost = host instanceof IPortableTerminal && host instanceof IActionHost;
        if (!portableHost && !wirelessHost) {
            return;
        }
        final MEStorage storage = host.getInventory();
        if (storage == null) {
            return;
        }

        IGridNode networkNode = storageMenu.getGridNode();
        // When the menu reports no grid node, a wireless host's actionable node is used instead so
        // its grid can still be found.
        if (wirelessHost && networkNode == null && host instanceof final IActionHost actionHost) {
            networkNode = actionHost.getActionableNode();
        }
        final IGrid grid = networkNode == null ? null : networkNode.getGrid();
        // Enforces the split: a portable host found on a grid, or a wireless host with no
        // reachable grid, is ignored.
        if ((portableHost && grid != null) || (wirelessHost && grid == null)) {
            return;
        }
        // The held stack, its inventory slot and its locator are recorded so isSourcePresent and
        // isSameSource can later look for this exact stack instance; hosts that are not item menu
        // hosts leave all three null.
        ItemStack sourceStack = null;
        Integer sourceSlot = null;
        ItemMenuHostLocator sourceLocator = null;
        if (host instanceof final ItemMenuHost<?> itemMenuHost) {
            sourceStack = itemMenuHost.getItemStack();
            sourceSlot = itemMenuHost.getPlayerInventorySlot();
            sourceLocator = itemMenuHost.getLocator();
        }
        // A host that supplies its own energy pays for extractions directly; otherwise the grid's
        // energy service does.
        final IEnergySource energySource = host instanceof final IEnergySource portableEnergy
                ? portableEnergy
                : grid == null ? null : grid.getEnergyService();
        if (energySource == null) {
            return;
        }

        final NetworkCache networkCache = grid == null
                ? null
                : NETWORK_CACHES.computeIfAbsent(grid, NetworkCache::new);
        final Binding newBinding = new Binding(player, menu, grid, networkNode, storage, energySource,
                sourceStack, sourceSlot, sourceLocator, networkCache);
        final Binding oldBinding = BINDINGS.get(player.getUUID());
        // Reopening a terminal on the same source keeps the existing snapshot and only points it
        // at the new menu, so onContainerClose later matches the menu now open.
        if (oldBinding != null && oldBinding.isSameSource(newBinding)) {
            oldBinding.menu = menu;
            ContainerScanManager.requestDetection(player);
            return;
        }
        // Closing the old binding runs removeBinding; if it was the last binding of this same
        // grid's cache, that cache is reset and leaves NETWORK_CACHES, which addBinding and the
        // refresh below then undo.
        if (oldBinding != null) {
            oldBinding.close();
        }
        BINDINGS.put(player.getUUID(), newBinding);
        final long gameTime = player.serverLevel().getGameTime();
        // A standalone binding refreshes at once, and that first refresh always requests detection
        // because ready is still false; a shared cache refreshes only if not ready, and detection
        // is requested either way because an already ready cache would not signal the newcomer.
        if (networkCache == null) {
            newBinding.refresh(gameTime);
        } else {
            networkCache.addBinding(newBinding);
            if (!networkCache.ready) {
                networkCache.refresh(gameTime);
            }
            ContainerScanManager.requestDetection(player);
        }
    }

    /**
     * Only the menu the binding currently points at ends it, so closing an older menu after a
     * reopen keeps the mirror.
     */
    static void onContainerClose(final ServerPlayer player, final AbstractContainerMenu menu) {
        final Binding binding = BINDINGS.get(player.getUUID());
        if (binding == null || binding.menu != menu) {
            return;
        }
        BINDINGS.remove(player.getUUID());
        binding.close();
        ContainerScanManager.requestDetection(player);
    }

    /**
     * Runs in three passes: prune bindings, tick every shared cache, then tick standalone
     * bindings, so refreshes only happen after stale bindings have been closed.
     */
    static void tick(final MinecraftServer server) {
        final long gameTime = server.overworld().getGameTime();
        BINDINGS.entrySet().removeIf(entry -> {
            final ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A player no longer online is dropped without a detection request, since there is no
            // player left to scan.
            if (player == null) {
                entry.getValue().close();
                return true;
            }
            final Binding binding = entry.getValue();
            // Closes bindings whose source stack is no longer on the player, or whose grid node is
            // inactive or now on another grid; gridless bindings skip the grid part.
            if (!binding.isSourcePresent() || (binding.grid != null && !binding.isUsable())) {
                binding.close();
                ContainerScanManager.requestDetection(player);
                return true;
            }
            return false;
        });
        NETWORK_CACHES.values().forEach(cache -> cache.tick(gameTime));
        BINDINGS.values().forEach(binding -> {
            if (binding.networkCache == null) {
                binding.tick(gameTime);
            }
        });
    }

    /**
     * Snapshot of one grid's item inventory shared by every wireless binding on that grid; counts
     * and the stacks built from them are kept as two maps over the same keys.
     */
    private static final class NetworkCache {
        final IGrid grid;
        /**
         * Identity set, so bindings are tracked by instance rather than by equals.
         */
        final Set<Binding> bindings = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<AEItemKey, Long> cachedCounts = new HashMap<>();
        Map<AEItemKey, ItemStack> cachedStacks = new HashMap<>();
        long nextRefreshGameTime;
        boolean ready;

        NetworkCache(final IGrid grid) {
            this.grid = grid;
        }

        void addBinding(final Binding binding) {
            if (bindings.add(binding)) {
                // Re-registers this cache when an earlier removeBinding dropped it from
                // NETWORK_CACHES while the instance was still held by a new binding.
                NETWORK_CACHES.putIfAbsent(grid, this);
            }
        }

        /**
         * When the last binding leaves, the cache is reset to not ready and unregistered, but only
         * if the map still holds this instance and not a newer one.
         */
        void removeBinding(final Binding binding) {
            bindings.remove(binding);
            if (bindings.isEmpty()) {
                ready = false;
                cachedCounts.clear();
                cachedStacks.clear();
                nextRefreshGameTime = 0;
                if (NETWORK_CACHES.get(grid) == this) {
                    NETWORK_CACHES.remove(grid);
                }
            }
        }

        /**
         * While no live binding can reach the grid, the snapshot is discarded, with detection
         * requested once on the change from ready to not ready, and a retry is set for the next
         * tick; otherwise the cache refreshes once the interval has passed.
         */
        void tick(final long gameTime) {
            if (bindings.isEmpty()) {
                return;
            }
            boolean usable = false;
            for (final Binding binding : bindings) {
                if (!binding.closed && binding.isUsable()) {
                    usable = true;
                    break;
                }
            }
            if (!usable) {
                if (ready) {
                    ready = false;
                    cachedCounts.clear();
                    cachedStacks.clear();
                    bindings.forEach(binding -> ContainerScanManager.requestDetection(binding.player));
                }
                nextRefreshGameTime = gameTime + 1;
                return;
            }
            if (gameTime >= nextRefreshGameTime) {
                refresh(gameTime);
            }
        }

        /**
         * Rebuilds counts from the grid storage service's cached inventory, keeping only item keys
         * with positive amounts.
         */
        void refresh(final long gameTime) {
            final KeyCounter available = grid.getStorageService().getCachedInventory();
            final Map<AEItemKey, Long> refreshed = new HashMap<>();
            for (final Object2LongMap.Entry<AEKey> entry : available) {
                if (entry.getKey() instanceof final AEItemKey itemKey && entry.getLongValue() > 0) {
                    refreshed.put(itemKey, entry.getLongValue());
                }
            }
            // A change is a first fill, any new or different count, or a size difference; the size
            // check catches keys that vanished while every remaining count stayed the same.
            boolean changed = !ready;
            int clampedEntries = 0;
            final Map<AEItemKey, ItemStack> stacks = new HashMap<>(refreshed.size());
            for (final Map.Entry<AEItemKey, Long> entry : refreshed.entrySet()) {
                final long amount = entry.getValue();
                if (amount > Integer.MAX_VALUE) {
                    clampedEntries++;
                }
                final Long oldAmount = cachedCounts.get(entry.getKey());
                final ItemStack oldStack = cachedStacks.get(entry.getKey());
                // An unchanged count reuses the existing stack instead of building a new one.
                if (oldAmount != null && oldAmount == amount && oldStack != null) {
                    stacks.put(entry.getKey(), oldStack);
                    continue;
                }
                stacks.put(entry.getKey(), createStack(entry.getKey(), amount));
                changed = true;
            }
            if (refreshed.size() != cachedCounts.size()) {
                changed = true;
            }
            if (clampedEntries > 0) {
                LOGGER.debug("Clamped {} AE2 network item stack counts to Integer.MAX_VALUE during refresh (total entries={})",
                        clampedEntries, refreshed.size());
            }
            cachedCounts = refreshed;
            cachedStacks = stacks;
            ready = true;
            // The interval is configured in seconds and converted at 20 ticks per second with a
            // floor of one tick: 5 seconds schedules the next refresh 100 ticks later, and 0 gives
            // 1 tick.
            nextRefreshGameTime = gameTime + Math.max(1, Config.appliedEnergistics2RefreshIntervalSeconds * 20L);
            if (changed) {
                bindings.forEach(binding -> ContainerScanManager.requestDetection(binding.player));
            }
        }

        /**
         * Applies a count after extraction without waiting for the next refresh: zero or less
         * removes the key, otherwise both the count and its stack are replaced.
         */
        void updateKey(final AEItemKey key, final long amount) {
            if (amount <= 0) {
                cachedCounts.remove(key);
                cachedStacks.remove(key);
            } else {
                cachedCounts.put(key, amount);
                cachedStacks.put(key, createStack(key, amount));
            }
        }

        /**
         * Returns copies of the non-empty stacks so callers cannot change the cached ones; an
         * unready cache yields an empty list.
         */
        List<ItemStack> getCachedStacks() {
            if (!ready) {
                return List.of();
            }
            final List<ItemStack> result = new ArrayList<>(cachedStacks.size());
            cachedStacks.values().forEach(stack -> {
                if (!stack.isEmpty()) {
                    result.add(stack.copy());
                }
            });
            return result;
        }
    }

    /**
     * Per-player link to one open terminal: the storage and energy source used for extraction, the
     * identity of the source item, and either a shared NetworkCache or its own snapshot fields,
     * which stay unused when a cache is set.
     */
    private static final class Binding {
        final ServerPlayer player;
        AbstractContainerMenu menu;
        final IGrid grid;
        final IGridNode networkNode;
        final MEStorage storage;
        final IEnergySource energySource;
        /**
         * Compared by reference with ==, never by item contents.
         */
        final ItemStack sourceStackReference;
        final Integer sourceSlot;
        final ItemMenuHostLocator sourceLocator;
        final NetworkCache networkCache;
        Map<AEItemKey, Long> cachedCounts = new HashMap<>();
        List<ItemStack> cachedStacks = List.of();
        long nextRefreshGameTime;
        boolean ready;
        boolean closed;

        Binding(final ServerPlayer player, final AbstractContainerMenu menu, final IGrid grid, final IGridNode networkNode,
                final MEStorage storage, final IEnergySource energySource,
                final ItemStack sourceStackReference, final Integer sourceSlot, final ItemMenuHostLocator sourceLocator,
                final NetworkCache networkCache) {
            this.player = player;
            this.menu = menu;
            this.grid = grid;
            this.networkNode = networkNode;
            this.storage = storage;
            this.energySource = energySource;
            this.sourceStackReference = sourceStackReference;
            this.sourceSlot = sourceSlot;
            this.sourceLocator = sourceLocator;
            this.networkCache = networkCache;
        }

        /**
         * Only standalone bindings refresh here; bindings with a NetworkCache are refreshed
         * through that cache.
         */
        void tick(final long gameTime) {
            if (closed || networkCache != null || gameTime < nextRefreshGameTime) {
                return;
            }
            if (!isUsable()) {
                if (ready) {
                    ready = false;
                    cachedCounts.clear();
                    cachedStacks = List.of();
                    ContainerScanManager.requestDetection(player);
                }
                nextRefreshGameTime = gameTime + 1;
                return;
            }
            refresh(gameTime);
        }

        void refresh(final long gameTime) {
            final KeyCounter available = storage.getAvailableStacks();
            final Map<AEItemKey, Long> refreshed = new HashMap<>();
            for (final Object2LongMap.Entry<AEKey> entry : available) {
                if (entry.getKey() instanceof final AEItemKey itemKey && entry.getLongValue() > 0) {
                    refreshed.put(itemKey, entry.getLongValue());
                }
            }
            // Whole maps are compared, so the stack list is rebuilt and detection requested only
            // on the first fill or when some count changed.
            final boolean changed = !ready || !cachedCounts.equals(refreshed);
            if (changed) {
                cachedCounts = refreshed;
                cachedStacks = createStacks(refreshed);
            }
            ready = true;
            nextRefreshGameTime = gameTime + Math.max(1, Config.appliedEnergistics2RefreshIntervalSeconds * 20L);
            if (changed) {
                ContainerScanManager.requestDetection(player);
            }
        }

        /**
         * Gridless bindings are always usable; grid bindings need an active node that still
         * belongs to the grid captured when the terminal opened.
         */
        boolean isUsable() {
            return grid == null || (networkNode != null && networkNode.isActive() && networkNode.getGrid() == grid);
        }

        boolean isReady() {
            return networkCache == null ? ready : networkCache.ready;
        }

        /**
         * Returns the live map of whichever snapshot applies, not a copy.
         */
        Map<AEItemKey, Long> cachedCounts() {
            return networkCache == null ? cachedCounts : networkCache.cachedCounts;
        }

        /**
         * Standalone bindings only patch counts here; consumeMatching rebuilds their stack list
         * afterwards.
         */
        void updateKey(final AEItemKey key, final long amount) {
            if (networkCache != null) {
                networkCache.updateKey(key, amount);
            } else if (amount <= 0) {
                cachedCounts.remove(key);
            } else {
                cachedCounts.put(key, amount);
            }
        }

        void rebuildCachedStacks() {
            cachedStacks = createStacks(cachedCounts);
        }

        /**
         * A binding with no recorded stack counts as present. Otherwise the exact stack instance
         * is searched for via the locator, then the recorded slot after a bounds check, then main
         * inventory, armor and offhand, and last the Curios slots when that mod is loaded.
         */
        boolean isSourcePresent() {
            if (sourceStackReference == null) {
                return true;
            }
            if (sourceLocator != null && sourceLocator.locateItem(player) == sourceStackReference) {
                return true;
            }
            if (sourceSlot != null && sourceSlot >= 0 && sourceSlot < player.getInventory().getContainerSize()
                    && player.getInventory().getItem(sourceSlot) == sourceStackReference) {
                return true;
            }
            for (final ItemStack stack : player.getInventory().items) {
                if (stack == sourceStackReference) {
                    return true;
                }
            }
            for (final ItemStack stack : player.getInventory().armor) {
                if (stack == sourceStackReference) {
                    return true;
                }
            }
            for (final ItemStack stack : player.getInventory().offhand) {
                if (stack == sourceStackReference) {
                    return true;
                }
            }
            return ModList.get().isLoaded("curios") && CuriosSupport.contains(player, sourceStackReference);
        }

        /**
         * Two gridless bindings match only on the same stack instance and slot. Grid bindings need
         * the same grid plus either no item on both sides or the same stack instance and slot, and
         * a gridless binding never matches a grid binding.
         */
        boolean isSameSource(final Binding other) {
            if (grid == null && other.grid == null) {
                return sourceStackReference != null
                        && sourceStackReference == other.sourceStackReference
                        && Objects.equals(sourceSlot, other.sourceSlot);
            }
            final boolean sameNetwork = grid != null && grid == other.grid;
            final boolean sameItemSource = (sourceStackReference == null && other.sourceStackReference == null)
                    || (sourceStackReference != null
                    && sourceStackReference == other.sourceStackReference
                    && Objects.equals(sourceSlot, other.sourceSlot));
            return sameNetwork && sameItemSource;
        }

        /**
         * Each stack is copied so callers cannot alter the snapshot.
         */
        List<ItemStack> getCachedStacks() {
            if (networkCache != null) {
                return networkCache.getCachedStacks();
            }
            if (!ready) {
                return List.of();
            }
            final List<ItemStack> result = new ArrayList<>(cachedStacks.size());
            cachedStacks.forEach(stack -> result.add(stack.copy()));
            return result;
        }

        /**
         * The closed flag makes repeat calls do nothing; a shared binding leaves its cache, which
         * resets itself if it was the last, while a standalone binding clears its own snapshot.
         */
        void close() {
            if (!closed) {
                closed = true;
                if (networkCache != null) {
                    networkCache.removeBinding(this);
                } else {
                    ready = false;
                    cachedCounts.clear();
                    cachedStacks = List.of();
                }
            }
        }
    }

    /**
     * For example 3,000,000,000 items becomes a stack of 2,147,483,647, and zero or negative
     * amounts give the empty stack.
     */
    private static ItemStack createStack(final AEItemKey key, final long amount) {
        if (amount <= 0) {
            return ItemStack.EMPTY;
        }
        // AE2 counts are longs while item stack counts are ints, so the snapshot is capped.
        final int stackAmount = (int) Math.min(Integer.MAX_VALUE, amount);
        return key.toStack(stackAmount);
    }

    /**
     * Skips non-positive amounts and empty stacks, and logs how many counts were capped.
     */
    private static List<ItemStack> createStacks(final Map<AEItemKey, Long> counts) {
        final List<ItemStack> result = new ArrayList<>(counts.size());
        int clampedEntries = 0;
        for (final Map.Entry<AEItemKey, Long> entry : counts.entrySet()) {
            final long amount = entry.getValue();
            if (amount <= 0) {
                continue;
            }
            if (amount > Integer.MAX_VALUE) {
                clampedEntries++;
            }
            final ItemStack stack = createStack(entry.getKey(), amount);
            if (!stack.isEmpty()) {
                result.add(stack);
            }
        }
        if (clampedEntries > 0) {
            LOGGER.debug("Clamped {} AE2 portable item stack counts to Integer.MAX_VALUE (total entries={})",
                    clampedEntries, counts.size());
        }
        return result;
    }

    /**
     * Players without a binding get an empty list.
     */
    static List<ItemStack> getCachedStacks(final ServerPlayer player) {
        final Binding binding = BINDINGS.get(player.getUUID());
        return binding == null ? List.of() : binding.getCachedStacks();
    }

    /**
     * Returns how many items were extracted, never more than remaining; zero when consumption is
     * disabled, nothing is wanted, or the player has no ready, usable binding.
     */
    static long consumeMatching(final ItemTask task, final ServerPlayer player, final long remaining) {
        if (!Config.consumeFromAppliedEnergistics2 || remaining <= 0) {
            return 0;
        }
        final Binding binding = BINDINGS.get(player.getUUID());
        if (binding == null || !binding.isReady() || !binding.isUsable()) {
            return 0;
        }

        long consumed = 0;
        final Map<AEItemKey, Long> counts = binding.cachedCounts();
        // Matching keys and counts are copied first because updateKey changes the counts map while
        // extraction runs.
        final List<Map.Entry<AEItemKey, Long>> candidates = new ArrayList<>();
        for (final Map.Entry<AEItemKey, Long> entry : counts.entrySet()) {
            // Each key is tested as a single-item stack.
            if (task.test(entry.getKey().toStack(1))) {
                candidates.add(Map.entry(entry.getKey(), entry.getValue()));
            }
        }
        boolean changed = false;
        for (final Map.Entry<AEItemKey, Long> entry : candidates) {
            if (consumed >= remaining) {
                break;
            }
            // Each candidate gives at most what is still needed: with 10 wanted and candidates
            // holding 6 and 8, the first is asked for 6 and the second for 4.
            final long amount = Math.min(entry.getValue(), remaining - consumed);
            // Extraction draws power from the binding's energy source and may return less than
            // asked or nothing; a key that yields nothing is skipped.
            final long extracted = StorageHelper.poweredExtraction(binding.energySource, binding.storage,
                    entry.getKey(), amount, IActionSource.ofPlayer(player), Actionable.MODULATE);
            if (extracted <= 0) {
                continue;
            }
            consumed += extracted;
            changed = true;
            // The cached count drops by the amount actually extracted, counted from the value
            // copied into the candidate.
            binding.updateKey(entry.getKey(), entry.getValue() - extracted);
        }
        // Shared caches already rebuild stacks per key in updateKey, so only a standalone binding
        // rebuilds its list.
        if (changed && binding.networkCache == null) {
            binding.rebuildCachedStacks();
        }
        return consumed;
    }

    /**
     * Drops and closes the player's binding without requesting detection.
     */
    static void removePlayer(final ServerPlayer player) {
        final Binding binding = BINDINGS.remove(player.getUUID());
        if (binding != null) {
            binding.close();
        }
    }

    /**
     * Closes every binding first, then empties both maps.
     */
    static void clear() {
        BINDINGS.values().forEach(Binding::close);
        BINDINGS.clear();
        NETWORK_CACHES.clear();
    }
}
