/*
 * Keeps, for each online player, a server-side copy of the stacks inside Sophisticated Backpacks
 * they carry, including nested backpacks up to a configured depth, and removes matching items from
 * those backpacks for quest item tasks. Each server tick creates caches for online players, closes
 * caches of players who left, and advances each cache. Advancing a cache re-checks top-level
 * backpacks, reconciles roots at an interval, and scans a bounded number of queued slots. Handler
 * listeners keep cached slots current between scans. Consumption picks slots from the cache but
 * re-checks and extracts from the live handlers.
 */
package com.zaltetec.container;

import com.zaltetec.Config;

import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.IBackpackWrapper;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

/**
 * Maintains accurate server-side backpack item slot caches.
 *
 * <p>Cache updates run on the server tick.</p>
 */
final class SophisticatedBackpacksIntegration {
    /**
     * One cache per player UUID; entries are closed before removal, whether by tick when the
     * player is gone, by removePlayer or by clear.
     */
    private static final Map<UUID, PlayerCache> PLAYERS = new HashMap<>();

    private SophisticatedBackpacksIntegration() {
    }

    static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Ensure a cache wrapper exists for online players; scanning begins only after top-level
        // backpacks are observed, so players without backpacks do not generate long inventory scans.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) PLAYERS.computeIfAbsent(player.getUUID(), uuid -> new PlayerCache(player));
        // A player missing from the player list gets its cache closed, so its bindings go inactive
        // and their listeners stop acting, before the entry is dropped.
        PLAYERS.entrySet().removeIf(entry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) { entry.getValue().close(); return true; }
            entry.getValue().tick(now);
            return false;
        });
    }

    /**
     * Empty when the player has no cache; the cache itself also returns empty until its first scan
     * completes.
     */
    static List<ItemStack> getCachedStacks(ServerPlayer player) {
        PlayerCache cache = PLAYERS.get(player.getUUID());
        return cache == null ? List.of() : cache.getCachedStacks();
    }

    /**
     * Returns how many items were actually extracted, at most amount, or 0 when consumption is
     * disabled, amount is not positive or the cache is not ready. Each cached candidate is
     * re-tested against the live slot. Example: amount 70 with live counts 64 and 10 extracts 64,
     * then min(10, 6) = 6, and returns 70.
     */
    static long consumeMatching(ItemTask task, ServerPlayer player, long amount) {
        if (!Config.consumeFromContainers || amount <= 0L) return 0L;
        PlayerCache cache = PLAYERS.get(player.getUUID());
        if (cache == null || !cache.ready) return 0L;
        long consumed = 0L;
        for (Candidate candidate : cache.getCandidates(task)) {
            if (consumed >= amount) break;
            BackpackBinding binding = candidate.binding;
            if (!binding.active || binding.handler.getSlots() <= candidate.slot) continue;
            ItemStack live = binding.handler.getStackInSlot(candidate.slot);
            if (live.isEmpty() || !task.test(live)) continue;
            // amount is a long, so the remainder is clamped to int before comparing with the stack
            // count.
            int extract = Math.min(live.getCount(), (int) Math.min(Integer.MAX_VALUE, amount - consumed));
            if (extract <= 0) continue;
            ItemStack extracted = binding.handler.extractItem(candidate.slot, extract, false);
            // The returned stack's count is added, not the requested amount, because the handler
            // may extract fewer.
            if (!extracted.isEmpty()) consumed += extracted.getCount();
        }
        return consumed;
    }

    static void removePlayer(ServerPlayer player) {
        PlayerCache cache = PLAYERS.remove(player.getUUID());
        if (cache != null) cache.close();
    }

    static void clear() {
        PLAYERS.values().forEach(PlayerCache::close);
        PLAYERS.clear();
    }

    /**
     * Holds one player's bindings: roots keyed by top-level slot, bindings for all active root and
     * nested backpacks, and a queue of per-binding slot cursors. ready means every queued scan has
     * drained; closed is terminal.
     */
    private static final class PlayerCache {
        final ServerPlayer player;
        final Map<String, BackpackBinding> roots = new HashMap<>();
        /**
         * Identity-based, so each binding object counts once regardless of equals.
         */
        final Set<BackpackBinding> bindings = Collections.newSetFromMap(new IdentityHashMap<>());
        final ArrayDeque<ScanEntry> scanQueue = new ArrayDeque<>();
        long nextRootCheck;
        boolean ready;
        boolean scanning;
        boolean closed;

        PlayerCache(ServerPlayer player) { this.player = player; }

        /**
         * Once roots exist, top-level stacks are read every tick so a moved or swapped backpack is
         * dropped at once; new roots are only added at the interval. Example: scanIntervalSeconds
         * 5 gives 100 ticks between checks, and 0 gives max(1, 0) = 1 tick.
         */
        void tick(long now) {
            if (closed) return;
            Map<String, ItemStack> topLevel = null;
            // Avoid inventory scanning on every tick for players without backpacks.
            if (!roots.isEmpty() || now >= nextRootCheck) {
                topLevel = SophisticatedBackpacksProvider.collectTopLevel(player);
                for (Map.Entry<String, BackpackBinding> entry : new ArrayList<>(roots.entrySet())) {
                    ItemStack current = topLevel.get(entry.getKey());
                    if (current == null || !entry.getValue().isSameSource(current)) {
                        roots.remove(entry.getKey());
                        removeBinding(entry.getValue());
                    }
                }
            }

            if (now >= nextRootCheck) {
                // topLevel is non-null here, since this condition also satisfies the one above.
                reconcileRoots(topLevel);
                nextRootCheck = now + Math.max(1L, Config.scanIntervalSeconds * 20L);
            }
            processBatch();
        }

        /**
         * A key keeps its binding only while the same backpack source stays there; otherwise the
         * binding is rebuilt. Keys holding non-backpacks get no root, and keys no longer present
         * are removed.
         */
        private void reconcileRoots(Map<String, ItemStack> topLevel) {
            Set<String> missing = new HashSet<>(roots.keySet());
            topLevel.forEach((key, stack) -> {
                missing.remove(key);
                BackpackBinding existing = roots.get(key);
                if (existing == null || !existing.isSameSource(stack)) {
                    if (existing != null) removeBinding(existing);
                    BackpackBinding binding = createBinding(stack, 0, null, -1);
                    if (binding != null) {
                        roots.put(key, binding);
                        addBinding(binding);
                    } else {
                        roots.remove(key);
                    }
                }
            });
            missing.forEach(key -> {
                BackpackBinding binding = roots.remove(key);
                if (binding != null) removeBinding(binding);
            });
            // Marks the cache ready when this pass queued only zero-slot handlers.
            finishEmptyScan();
        }

        private void addBinding(BackpackBinding binding) {
            bindings.add(binding);
            // A new binding must be scanned fully before consumption can trust the cache.
            ready = false; // A new binding must be scanned fully before consumption can trust the cache.
            enqueue(binding);
        }

        /**
         * A backpack found in a parent slot gets a child binding one level deeper. Parents at
         * depth >= nestedBackpackDepth get none. Example: depth limit 1 lets roots (depth 0) have
         * children at depth 1, but those children have none.
         */
        private void updateNestedBinding(BackpackBinding parent, int slot, ItemStack stack) {
            BackpackBinding existing = parent.children.get(slot);
            if (stack.isEmpty() || parent.depth >= Config.nestedBackpackDepth) {
                if (existing != null) {
                    parent.children.remove(slot);
                    removeBinding(existing);
                }
                return;
            }
            // The same backpack keeps its binding, so its finished scan is not restarted.
            if (existing != null && existing.isSameSource(stack)) return;
            if (existing != null) {
                parent.children.remove(slot);
                removeBinding(existing);
            }
            BackpackBinding child = createBinding(stack, parent.depth + 1, parent, slot);
            if (child != null) {
                parent.children.put(slot, child);
                addBinding(child);
            }
        }

        /**
         * Called by the handler listener. The slot is cached immediately, and during a scan it is
         * marked so the scanner skips it instead of overwriting it.
         */
        private void slotChanged(BackpackBinding binding, int slot) {
            if (closed || !binding.active || binding.handler.getSlots() <= slot) return;
            // While the initial scan is running, skip stale initial values and rely on this event.
            if (scanning) binding.changedDuringScan.add(slot);
            ItemStack stack = binding.handler.getStackInSlot(slot);
            updateSlot(binding, slot, stack);
            // Detection is only requested once ready; during a scan, finishEmptyScan requests it
            // when the queue drains.
            if (ready) ContainerScanManager.requestDetection(player);
        }

        /**
         * A different handler from the wrapper invalidates this binding's slots and children, so
         * they are dropped and rescanned from slot 0.
         */
        private void handlerRefreshed(BackpackBinding binding) {
            if (closed || !binding.active) return;
            // Rebuild this binding's cache when the wrapper hands out a different inventory handler.
            InventoryHandler newHandler = binding.wrapper.getInventoryHandler();
            if (newHandler == null || newHandler == binding.handler) return;

            // Children were discovered in the old handler's slots, so they are removed before the
            // handler is swapped.
            new ArrayList<>(binding.children.values()).forEach(this::removeBinding);
            binding.children.clear();
            binding.handler = newHandler;
            binding.slots.clear();
            binding.changedDuringScan.clear();
            ready = false;
            // The old handler's listener stays attached but ignores events, since it only fires
            // while binding.handler is the handler it captured.
            binding.registerHandlerListener();
            enqueue(binding);
        }

        private void updateSlot(BackpackBinding binding, int slot, ItemStack stack) {
            if (stack.isEmpty()) binding.slots.remove(slot);
            else binding.slots.put(slot, stack.copy());
            updateNestedBinding(binding, slot, stack);
        }

        /**
         * A zero-slot handler queues nothing but still sets scanning, so the next finishEmptyScan
         * marks the cache ready.
         */
        private void enqueue(BackpackBinding binding) {
            if (!binding.active) return;
            scanning = true;
            if (binding.handler.getSlots() > 0) scanQueue.add(new ScanEntry(binding, 0));
        }

        /**
         * Spends at most maxSlotsPerPlayerPerTick slots per tick across all bindings. Each entry
         * requeues its next slot at the tail, so bindings interleave. Example: budget 2 with A and
         * B queued processes A0 and B0 and leaves A1 and B1.
         */
        private void processBatch() {
            int budget = Math.max(1, Config.maxSlotsPerPlayerPerTick);
            while (budget-- > 0 && !scanQueue.isEmpty()) {
                ScanEntry entry = scanQueue.removeFirst();
                BackpackBinding binding = entry.binding;
                int slot = entry.slot;
                // Cursors for removed bindings or shrunk handlers are discarded.
                if (!binding.active || binding.handler.getSlots() <= slot) continue;
                if (binding.changedDuringScan.remove(slot)) {
                    // This slot was updated by an event, making the value already in progress stale.
                } else {
                    updateSlot(binding, slot, binding.handler.getStackInSlot(slot));
                }
                if (slot + 1 < binding.handler.getSlots()) scanQueue.addLast(new ScanEntry(binding, slot + 1));
            }
            finishEmptyScan();
        }

        private void finishEmptyScan() {
            // Acts only when a scan was started and the queue is empty.
            if (!scanning || !scanQueue.isEmpty()) return;
            scanning = false;
            ready = true;
            ContainerScanManager.requestDetection(player);
        }

        List<ItemStack> getCachedStacks() {
            if (!ready) return List.of();
            List<ItemStack> stacks = new ArrayList<>();
            bindings.forEach(binding -> binding.slots.values().forEach(stack -> {
                if (!stack.isEmpty()) stacks.add(stack.copy());
            }));
            return stacks;
        }

        List<Candidate> getCandidates(ItemTask task) {
            List<Candidate> candidates = new ArrayList<>();
            // Order follows the identity set, whose iteration order is unspecified.
            bindings.forEach(binding -> binding.slots.forEach((slot, stack) -> {
                if (!stack.isEmpty() && task.test(stack)) candidates.add(new Candidate(binding, slot, stack));
            }));
            return candidates;
        }

        /**
         * Recursively deactivates children first; the active check makes repeated calls a no-op.
         */
        private void removeBinding(BackpackBinding binding) {
            if (!binding.active) return;
            new ArrayList<>(binding.children.values()).forEach(this::removeBinding);
            binding.children.clear();
            binding.active = false;
            // The handler listener is not removed but does nothing once active is false.
            binding.wrapper.unregisterOnInventoryHandlerRefreshListener();
            bindings.remove(binding);
            if (!closed) ContainerScanManager.requestDetection(player);
        }

        /**
         * Null for stacks that do not resolve to a backpack wrapper.
         */
        private BackpackBinding createBinding(ItemStack stack, int depth, BackpackBinding parent, int parentSlot) {
            IBackpackWrapper wrapper = resolveWrapper(stack);
            return wrapper == null ? null : new BackpackBinding(this, wrapper, stack, depth, parent, parentSlot);
        }

        void close() {
            if (closed) return;
            closed = true;
            // Removing roots also deactivates nested bindings through the recursion.
            new ArrayList<>(roots.values()).forEach(this::removeBinding);
            roots.clear();
            bindings.clear();
            scanQueue.clear();
        }
    }

    /**
     * One backpack inventory: slots caches copies by slot index, and children maps a slot index to
     * the nested backpack found there.
     */
    private static final class BackpackBinding {
        final PlayerCache owner;
        final IBackpackWrapper wrapper;
        final ItemStack sourceStackReference; // Compared by identity when the backpack has no contents UUID.
        final UUID contentsUuid;
        final int depth;
        final BackpackBinding parent;
        final int parentSlot;
        final Map<Integer, ItemStack> slots = new HashMap<>();
        final Map<Integer, BackpackBinding> children = new HashMap<>();
        final Set<Integer> changedDuringScan = new HashSet<>();
        InventoryHandler handler;
        boolean active = true;

        BackpackBinding(PlayerCache owner, IBackpackWrapper wrapper, ItemStack stack, int depth, BackpackBinding parent, int parentSlot) {
            this.owner = owner;
            this.wrapper = wrapper;
            this.sourceStackReference = stack;
            this.contentsUuid = wrapper.getContentsUuid().orElse(null);
            this.depth = depth;
            this.parent = parent;
            this.parentSlot = parentSlot;
            this.handler = wrapper.getInventoryHandler();
            registerHandlerListener();
            // Listeners reach the binding through weak references, so the lambdas held by the
            // wrapper and handler do not keep it reachable.
            WeakReference<BackpackBinding> weak = new WeakReference<>(this);
            wrapper.registerOnInventoryHandlerRefreshListener(() -> {
                BackpackBinding binding = weak.get();
                if (binding != null && binding.active) binding.owner.handlerRefreshed(binding);
            });
        }

        void registerHandlerListener() {
            WeakReference<BackpackBinding> weak = new WeakReference<>(this);
            InventoryHandler capturedHandler = handler;
            capturedHandler.addListener(slot -> {
                BackpackBinding binding = weak.get();
                if (binding != null && binding.active && binding.handler == capturedHandler) binding.owner.slotChanged(binding, slot);
            });
        }

        /**
         * Without contents UUIDs on either side, only the identical stack object matches.
         * Otherwise both UUIDs must be present and equal. Example: a cached null UUID against a
         * new non-null one returns false.
         */
        boolean isSameSource(ItemStack stack) {
            IBackpackWrapper next = resolveWrapper(stack);
            if (next == null) return false;
            UUID nextUuid = next.getContentsUuid().orElse(null);
            return contentsUuid == null && nextUuid == null ? sourceStackReference == stack : contentsUuid != null && contentsUuid.equals(nextUuid);
        }
    }

    /**
     * Null for null, empty or non-backpack stacks, the no-op wrapper, or a wrapper lookup that
     * throws.
     */
    private static IBackpackWrapper resolveWrapper(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof BackpackItem)) return null;
        try {
            IBackpackWrapper wrapper = BackpackWrapper.fromStack(stack);
            return wrapper == null || wrapper == IBackpackWrapper.Noop.INSTANCE ? null : wrapper;
        } catch (RuntimeException ignored) {
            // Treat resolution failures as "not a backpack"; the next check tries again.
            return null;
        }
    }

    /**
     * Cursor for the next slot of a binding to scan.
     */
    private record ScanEntry(BackpackBinding binding, int slot) {
    }

    private static final class Candidate {
        final BackpackBinding binding;
        final int slot;
        final ItemStack stack;

        Candidate(BackpackBinding binding, int slot, ItemStack stack) {
            this.binding = binding;
            this.slot = slot;
            // The snapshot is a copy; consumeMatching re-reads the live slot before extracting.
            this.stack = stack.copy();
        }
    }
}
