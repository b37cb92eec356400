/*
 * Mirrors the items in a Refined Storage network or portable grid that a player has open through
 * an item-backed grid menu, so quest item tasks can see them and draw from them. onContainerOpen
 * builds one Binding per player from private menu and grid fields read by reflection. tick then
 * drops bindings whose player or source item is gone, follows swaps of the grid's root storage,
 * and fills the cache a limited number of keys per tick. A listener keeps cached amounts current,
 * and ContainerScanManager is asked to re-detect whenever the visible contents change.
 * consumeMatching only works on a completed scan and extracts with a simulate call followed by an
 * execute call.
 */
package com.zaltetec.container;

import com.zaltetec.Config;
import com.mojang.logging.LogUtils;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.impl.node.grid.GridWatcherManager;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.grid.Grid;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.network.item.NetworkItemContext;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.grid.AbstractGridContainerMenu;
import com.refinedmods.refinedstorage.common.security.BuiltinPermission;
import com.refinedmods.refinedstorage.common.storage.portablegrid.AbstractPortableGridContainerMenu;
import com.refinedmods.refinedstorage.common.support.AbstractBaseContainerMenu;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

final class RefinedStorageIntegration {
    private static final String MOD_ID = "refinedstorage";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds at most one binding per player UUID; a binding that is replaced or removed is closed
     * first, so its storage listener does not stay attached.
     */
    private static final Map<UUID, Binding> BINDINGS = new HashMap<>();
    // Private Refined Storage internals, read reflectively.
    private static final Field MENU_GRID_FIELD =
            findField(AbstractGridContainerMenu.class, "grid");
    /**
     * Holds the SlotReference of the grid item; createBinding treats a non-portable grid as
     * wireless only when this value is present.
     */
    private static final Field MENU_DISABLED_SLOT_FIELD =
            findField(AbstractBaseContainerMenu.class, "disabledSlot");
    /**
     * findClass returns null when the class is absent, so the dependent fields below become null
     * and getFieldValue yields null instead of throwing.
     */
    private static final Class<?> WIRELESS_GRID_CLASS =
            findClass("com.refinedmods.refinedstorage.common.grid.WirelessGrid");
    private static final Field WIRELESS_CONTEXT_FIELD =
            findField(WIRELESS_GRID_CLASS, "context");
    private static final Field WIRELESS_WATCHERS_FIELD =
            findField(WIRELESS_GRID_CLASS, "watchers");
    private static final Class<?> PORTABLE_GRID_CLASS =
            findClass("com.refinedmods.refinedstorage.common.storage.portablegrid.PortableGrid");
    private static final Field PORTABLE_ENERGY_FIELD =
            findField(PORTABLE_GRID_CLASS, "energyStorage");

    private RefinedStorageIntegration() {
    }

    static boolean isAvailable() {
        return Config.enableRefinedStorage && ModList.get().isLoaded(MOD_ID);
    }

    /**
     * Ignores non-grid menus and grids createBinding rejects. If the new binding reaches the same
     * source as the player's current one, the current cache is kept and only the tracked menu
     * changes. Otherwise the old binding is closed and the new one is stored and attached to its
     * storage.
     */
    static void onContainerOpen(final ServerPlayer player, final AbstractContainerMenu menu) {
        if (!isAvailable() || !(menu instanceof AbstractGridContainerMenu gridMenu)) {
            return;
        }
        final Binding newBinding = createBinding(player, gridMenu);
        if (newBinding == null) {
            return;
        }
        // The menu is recorded so that onContainerClose tears the binding down only when this
        // exact menu closes.
        newBinding.menu = menu;
        final Binding oldBinding = BINDINGS.get(player.getUUID());
        if (oldBinding != null && oldBinding.isSameSource(newBinding)) {
            // Keep the existing cache and just track the newly opened menu.
            oldBinding.menu = menu;
            // The discarded binding never attached a listener, so closing it only marks it closed.
            newBinding.close();
            ContainerScanManager.requestDetection(player);
            return;
        }
        if (oldBinding != null) {
            oldBinding.close();
        }
        BINDINGS.put(player.getUUID(), newBinding);
        // No detection is requested here; processBatch requests it once the batched scan finishes.
        newBinding.syncRootStorage(false);
    }

    /**
     * removeIf both visits and prunes the map in one pass. Bindings of players who are offline are
     * closed silently. Bindings whose source item has left the player are closed and trigger
     * detection. All others re-check their root storage and then advance their scan.
     */
    static void tick(final MinecraftServer server) {
        BINDINGS.entrySet().removeIf(entry -> {
            final ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                entry.getValue().close();
                return true;
            }
            final Binding binding = entry.getValue();
            if (!binding.isSourcePresent()) {
                binding.close();
                ContainerScanManager.requestDetection(player);
                return true;
            }
            // The sync runs before the batch, so a swapped storage restarts the scan before any
            // keys from the old one are read.
            binding.syncRootStorage(true);
            binding.processBatch();
            return false;
        });
    }

    /**
     * Returns an empty list when there is no binding or its scan is still running.
     */
    static List<ItemStack> getCachedStacks(final ServerPlayer player) {
        final Binding binding = BINDINGS.get(player.getUUID());
        return binding == null ? List.of() : binding.getCachedStacks();
    }

    /**
     * A close from a menu that a newer menu on the same source has already replaced does not match
     * binding.menu, so the live binding survives.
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
     * No detection is requested because the player is leaving.
     */
    static void removePlayer(final ServerPlayer player) {
        final Binding binding = BINDINGS.remove(player.getUUID());
        if (binding != null) {
            binding.close();
        }
    }

    /**
     * Returns how many items were extracted, never more than remaining. Example: remaining 10 with
     * matches A=6 and B=8 takes 6 from A, then min(8, 4)=4 from B, for 10. A short extraction just
     * moves on to the next match. The matches come from a HashMap, so the order in which items are
     * drawn is not defined. The candidates are a copied list, so the cache can change during
     * extraction without disturbing the loop.
     */
    static long consumeMatching(final ItemTask task, final ServerPlayer player, final long remaining) {
        if (!Config.consumeFromRefinedStorage || remaining <= 0L) {
            return 0L;
        }
        final Binding binding = BINDINGS.get(player.getUUID());
        if (binding == null || !binding.scanComplete) {
            return 0L;
        }
        long consumed = 0L;
        for (final Map.Entry<ItemResource, Long> candidate : binding.getMatchingEntries(task)) {
            if (consumed >= remaining) {
                break;
            }
            final long needed = remaining - consumed;
            final long amount = Math.min(candidate.getValue(), needed);
            if (amount <= 0L) {
                continue;
            }
            final long extracted = binding.extract(player, candidate.getKey(), amount);
            if (extracted > 0L) {
                consumed += extracted;
            }
        }
        return consumed;
    }

    /**
     * Closes every binding before dropping it, which detaches all storage listeners.
     */
    static void clear() {
        BINDINGS.values().forEach(Binding::close);
        BINDINGS.clear();
    }

    /**
     * Portable-grid menus always qualify. Other grids qualify only when the menu has a disabled
     * slot, meaning an item opened the grid. All other grids return null. The item in that slot is
     * resolved now so later checks can compare by identity. A wireless grid whose context resolves
     * no network is rejected, but a grid with no readable context still gets a binding.
     */
    private static Binding createBinding(final ServerPlayer player, final AbstractGridContainerMenu menu) {
        final Grid grid = getFieldValue(MENU_GRID_FIELD, menu, Grid.class);
        if (grid == null) {
            return null;
        }
        final SlotReference slotReference = getFieldValue(MENU_DISABLED_SLOT_FIELD, menu, SlotReference.class);
        final boolean portableMenu = menu instanceof AbstractPortableGridContainerMenu;
        // Only item-backed grids (wireless or portable) are tracked.
        final boolean wirelessMenu = !portableMenu && slotReference != null;
        if (!portableMenu && !wirelessMenu) {
            return null;
        }
        final ItemStack sourceStack = slotReference == null ? null : slotReference.resolve(player).orElse(null);
        if (portableMenu) {
            // Energy is read only from a real PortableGrid; if it is null, extraction from that
            // grid never charges energy.
            final EnergyStorage energyStorage = PORTABLE_GRID_CLASS != null && PORTABLE_GRID_CLASS.isInstance(grid)
                    ? getFieldValue(PORTABLE_ENERGY_FIELD, grid, EnergyStorage.class)
                    : null;
            return Binding.forPortable(player, grid, energyStorage, slotReference, sourceStack);
        }
        final NetworkItemContext context = WIRELESS_GRID_CLASS != null && WIRELESS_GRID_CLASS.isInstance(grid)
                ? getFieldValue(WIRELESS_CONTEXT_FIELD, grid, NetworkItemContext.class)
                : null;
        final GridWatcherManager watchers = WIRELESS_GRID_CLASS != null && WIRELESS_GRID_CLASS.isInstance(grid)
                ? getFieldValue(WIRELESS_WATCHERS_FIELD, grid, GridWatcherManager.class)
                : null;
        if (context != null && context.resolveNetwork().isEmpty()) {
            return null;
        }
        return Binding.forWireless(player, grid, context, watchers, slotReference, sourceStack);
    }

    /**
     * A missing class is logged at debug level and reported as null.
     */
    private static Class<?> findClass(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException exception) {
            LOGGER.debug("Refined Storage class {} not found: {}", className, exception.getMessage());
            return null;
        }
    }

    /**
     * The field is made accessible up front so getFieldValue can read it. Lookup failures are
     * logged and yield null, which callers treat as the feature being unavailable.
     */
    private static Field findField(final Class<?> owner, final String fieldName) {
        if (owner == null) {
            return null;
        }
        try {
            final Field field = owner.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (final ReflectiveOperationException exception) {
            LOGGER.debug("Refined Storage field {}.{} not found: {}", owner.getName(), fieldName, exception.getMessage());
            return null;
        }
    }

    /**
     * A null field, a null target, a value of the wrong type and an access failure all collapse to
     * null.
     */
    private static <T> T getFieldValue(final Field field, final Object target, final Class<T> expectedType) {
        if (field == null || target == null) {
            return null;
        }
        try {
            final Object value = field.get(target);
            return expectedType.isInstance(value) ? expectedType.cast(value) : null;
        } catch (final IllegalAccessException exception) {
            return null;
        }
    }

    /**
     * Per-player view of one storage source. rootStorage null means there is nothing to scan.
     * scanning is true while initialKeys is being walked. scanComplete marks the cache as usable.
     * Once closed is set, the binding stays inert.
     */
    private static final class Binding {
        final ServerPlayer player;
        AbstractContainerMenu menu;
        final Grid grid;
        final boolean portable;
        final NetworkItemContext networkContext;
        final GridWatcherManager wirelessWatchers;
        final EnergyStorage portableEnergyStorage;
        final SlotReference slotReference;
        /**
         * Compared by reference, not by item equality, to tell whether the player still carries
         * this exact stack.
         */
        final ItemStack sourceStackReference;
        final RootStorageListener listener;
        /**
         * Holds only positive amounts; every writer removes a key when its amount drops to zero or
         * below.
         */
        final Map<ItemResource, Long> cached = new HashMap<>();
        /**
         * Keys the listener refreshed while a scan was running; processBatch skips them so it does
         * not overwrite a newer amount with a stale read.
         */
        final Set<ItemResource> changedDuringScan = new HashSet<>();
        RootStorage rootStorage;
        /**
         * Snapshot of the keys present when the scan started, walked by initialIndex.
         */
        List<ItemResource> initialKeys = List.of();
        int initialIndex;
        boolean scanComplete;
        boolean scanning;
        boolean closed;

        static Binding forWireless(final ServerPlayer player,
                                   final Grid grid,
                                   final NetworkItemContext networkContext,
                                   final GridWatcherManager wirelessWatchers,
                                   final SlotReference slotReference,
                                   final ItemStack sourceStackReference) {
            return new Binding(player, grid, false, networkContext, wirelessWatchers, null, slotReference, sourceStackReference);
        }

        static Binding forPortable(final ServerPlayer player,
                                   final Grid grid,
                                   final EnergyStorage portableEnergyStorage,
                                   final SlotReference slotReference,
                                   final ItemStack sourceStackReference) {
            return new Binding(player, grid, true, null, null, portableEnergyStorage, slotReference, sourceStackReference);
        }

        private Binding(final ServerPlayer player,
                        final Grid grid,
                        final boolean portable,
                        final NetworkItemContext networkContext,
                        final GridWatcherManager wirelessWatchers,
                        final EnergyStorage portableEnergyStorage,
                        final SlotReference slotReference,
                        final ItemStack sourceStackReference) {
            this.player = player;
            this.grid = grid;
            this.portable = portable;
            this.networkContext = networkContext;
            this.wirelessWatchers = wirelessWatchers;
            this.portableEnergyStorage = portableEnergyStorage;
            this.slotReference = slotReference;
            this.sourceStackReference = sourceStackReference;
            // A single listener instance is used throughout, so removeListener detaches exactly
            // what addListener attached.
            this.listener = new CacheListener(this);
        }

        /**
         * Handles three cases. With the same non-null root, a scan starts only if none is running
         * or done. With a different root, the listener moves to the new root and a full rescan
         * starts. When the root has disappeared, all cached state is cleared. notifyWhenCleared is
         * false on the first sync from onContainerOpen and true from tick.
         */
        void syncRootStorage(final boolean notifyWhenCleared) {
            if (closed) {
                return;
            }
            final Storage currentStorage = grid.getItemStorage();
            // Storage that is not a RootStorage is treated as no storage at all.
            final RootStorage nextRoot = currentStorage instanceof RootStorage root ? root : null;
            // Both roots null with no cached data returns early, so a grid without storage does
            // not request detection every tick.
            if (nextRoot == rootStorage && (nextRoot != null || (!scanComplete && cached.isEmpty()))) {
                if (nextRoot != null && !scanning && !scanComplete) {
                    startScan();
                }
                return;
            }
            if (rootStorage != null) {
                rootStorage.removeListener(listener);
            }
            rootStorage = nextRoot;
            if (rootStorage != null) {
                rootStorage.addListener(listener);
                startScan();
                // startScan has just emptied the cache, so detection is told the old network's
                // items are gone.
                if (notifyWhenCleared) {
                    ContainerScanManager.requestDetection(player);
                }
                return;
            }
            // hadData is taken before clearing, so detection fires only when something visible
            // actually disappeared.
            final boolean hadData = scanComplete || !cached.isEmpty();
            cached.clear();
            changedDuringScan.clear();
            initialKeys = List.of();
            initialIndex = 0;
            scanning = false;
            scanComplete = false;
            if (notifyWhenCleared && hadData) {
                ContainerScanManager.requestDetection(player);
            }
        }

        /**
         * Records only keys with a positive item amount. The cache starts empty, and processBatch
         * re-reads each amount when its turn comes.
         */
        void startScan() {
            cached.clear();
            changedDuringScan.clear();
            if (rootStorage == null) {
                initialKeys = List.of();
                initialIndex = 0;
                scanComplete = false;
                scanning = false;
                return;
            }
            final Collection<ResourceAmount> entries = rootStorage.getAll();
            final List<ItemResource> keys = new ArrayList<>(entries.size());
            for (final ResourceAmount entry : entries) {
                if (entry.amount() > 0L && entry.resource() instanceof ItemResource itemResource) {
                    keys.add(itemResource);
                }
            }
            initialKeys = keys;
            initialIndex = 0;
            scanComplete = false;
            scanning = true;
        }

        void processBatch() {
            if (closed || !scanning || rootStorage == null) {
                return;
            }
            // At least one key is read per tick, even if the setting is zero or negative. With a
            // limit of 64 and 200 keys, the scan takes four ticks: 64, 64, 64 and 8.
            final int entriesThisTick = Math.max(1, Config.maxRefinedStorageEntriesPerPlayerPerTick);
            int processed = 0;
            while (processed < entriesThisTick && initialIndex < initialKeys.size()) {
                final ItemResource key = initialKeys.get(initialIndex++);
                processed++;
                // The listener already stored a fresh amount for keys changed during the scan.
                if (changedDuringScan.remove(key)) {
                    continue;
                }
                final long currentAmount = rootStorage.get(key);
                if (currentAmount <= 0L) {
                    cached.remove(key);
                } else {
                    cached.put(key, currentAmount);
                }
            }
            // An empty key list finishes on the first call, so detection still runs once.
            if (initialIndex >= initialKeys.size()) {
                scanning = false;
                scanComplete = true;
                ContainerScanManager.requestDetection(player);
            }
        }

        /**
         * Bindings of different kinds never match. Wireless bindings match when they resolve to
         * the same network instance, or to the same grid when neither resolves. Portable bindings
         * match on the same source stack instance, or on the same grid when neither has a stack.
         */
        boolean isSameSource(final Binding other) {
            if (portable != other.portable) {
                return false;
            }
            if (!portable) {
                final Network thisNetwork = resolveNetwork();
                final Network otherNetwork = other.resolveNetwork();
                if (thisNetwork == null && otherNetwork == null) {
                    return grid == other.grid;
                }
                return thisNetwork != null && thisNetwork == otherNetwork;
            }
            if (sourceStackReference == null && other.sourceStackReference == null) {
                return grid == other.grid;
            }
            return sourceStackReference != null && sourceStackReference == other.sourceStackReference;
        }

        private Network resolveNetwork() {
            return networkContext == null ? null : networkContext.resolveNetwork().orElse(null);
        }

        /**
         * A binding without a source stack always counts as present. Otherwise the stack must be
         * found by reference in the menu's slot, the main inventory, armor, offhand or, when
         * Curios is loaded, a Curios slot. An equal but different ItemStack does not count.
         */
        boolean isSourcePresent() {
            if (sourceStackReference == null) {
                return true;
            }
            if (slotReference != null) {
                final Optional<ItemStack> resolved = slotReference.resolve(player);
                if (resolved.isPresent() && resolved.get() == sourceStackReference) {
                    return true;
                }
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
         * Returns nothing until a scan completes. Counts above Integer.MAX_VALUE are clamped; for
         * example, 3,000,000,000 becomes 2,147,483,647 and is counted in the debug message. Empty
         * stacks are dropped.
         */
        List<ItemStack> getCachedStacks() {
            if (!scanComplete) {
                return List.of();
            }
            final List<ItemStack> stacks = new ArrayList<>(cached.size());
            int clampedEntries = 0;
            for (final Map.Entry<ItemResource, Long> entry : cached.entrySet()) {
                final long amount = entry.getValue();
                if (amount <= 0L) {
                    continue;
                }
                if (amount > Integer.MAX_VALUE) {
                    clampedEntries++;
                }
                final long stackAmount = Math.min(Integer.MAX_VALUE, amount);
                final ItemStack stack = entry.getKey().toItemStack(stackAmount);
                if (!stack.isEmpty()) {
                    stacks.add(stack);
                }
            }
            if (clampedEntries > 0) {
                LOGGER.debug(
                        "Clamped {} Refined Storage item stack counts to Integer.MAX_VALUE for player {} (total entries={})",
                        clampedEntries,
                        player.getGameProfile().getName(),
                        cached.size()
                );
            }
            return stacks;
        }

        /**
         * Copies each match with Map.entry, so the result holds the amounts as they were at this
         * moment rather than live views of the map.
         */
        List<Map.Entry<ItemResource, Long>> getMatchingEntries(final ItemTask task) {
            final List<Map.Entry<ItemResource, Long>> matches = new ArrayList<>();
            cached.forEach((resource, amount) -> {
                if (amount > 0L && task.test(resource.toItemStack())) {
                    matches.add(Map.entry(resource, amount));
                }
            });
            return matches;
        }

        /**
         * Nothing is extracted while the grid is inactive, when there is no root storage, or for a
         * non-positive amount.
         */
        long extract(final ServerPlayer player, final ItemResource resource, final long amount) {
            if (!grid.isGridActive() || rootStorage == null || amount <= 0L) {
                return 0L;
            }
            if (!portable) {
                return extractFromWirelessNetwork(player, resource, amount);
            }
            return extractFromPortableGrid(player, resource, amount);
        }

        /**
         * When a network context exists, extraction needs a resolved network, stored energy if the
         * platform requires energy, and EXTRACT permission for the player. Energy is drained only
         * after something was actually taken, and watchers are notified if the drain changed the
         * grid's active state.
         */
        private long extractFromWirelessNetwork(final ServerPlayer player,
                                                final ItemResource resource,
                                                final long amount) {
            if (networkContext != null) {
                final Network network = networkContext.resolveNetwork().orElse(null);
                if (network == null) {
                    return 0L;
                }
                if (RefinedStorageApi.INSTANCE.isEnergyRequired()
                        && network.getComponent(EnergyNetworkComponent.class).getStored() <= 0L) {
                    return 0L;
                }
                final PlatformSecurityNetworkComponent security =
                        network.getComponent(PlatformSecurityNetworkComponent.class);
                if (security != null && !security.isAllowed(BuiltinPermission.EXTRACT, player)) {
                    return 0L;
                }
            }
            final PlayerActor actor = new PlayerActor(player);
            final long simulated = rootStorage.extract(resource, amount, Action.SIMULATE, actor);
            if (simulated <= 0L) {
                return 0L;
            }
            // The execute call never asks for more than the caller's amount, even if the
            // simulation reports more.
            final long actualAmount = Math.min(amount, simulated);
            final long extracted = rootStorage.extract(resource, actualAmount, Action.EXECUTE, actor);
            if (extracted > 0L && networkContext != null) {
                final boolean wasActive = networkContext.isActive();
                networkContext.drainEnergy(Platform.INSTANCE.getConfig().getWirelessGrid().getExtractEnergyUsage());
                final boolean isActive = networkContext.isActive();
                if (wasActive != isActive && wirelessWatchers != null) {
                    wirelessWatchers.activeChanged(isActive);
                }
            }
            return extracted;
        }

        /**
         * Unlike the wireless path, nothing is checked beforehand; energy is charged only after a
         * successful extraction, and only when the grid's energy storage could be read.
         */
        private long extractFromPortableGrid(final ServerPlayer player,
                                             final ItemResource resource,
                                             final long amount) {
            final PlayerActor actor = new PlayerActor(player);
            final long simulated = rootStorage.extract(resource, amount, Action.SIMULATE, actor);
            if (simulated <= 0L) {
                return 0L;
            }
            final long actualAmount = Math.min(amount, simulated);
            final long extracted = rootStorage.extract(resource, actualAmount, Action.EXECUTE, actor);
            if (extracted > 0L && portableEnergyStorage != null) {
                portableEnergyStorage.extract(
                        Platform.INSTANCE.getConfig().getPortableGrid().getExtractEnergyUsage(),
                        Action.EXECUTE
                );
            }
            return extracted;
        }

        /**
         * Calling it again does nothing. Clearing scanComplete ensures that any caller still
         * holding this binding gets no stacks and no extractions.
         */
        void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (rootStorage != null) {
                rootStorage.removeListener(listener);
                rootStorage = null;
            }
            cached.clear();
            changedDuringScan.clear();
            initialKeys = List.of();
            scanning = false;
            scanComplete = false;
        }
    }

    /**
     * Re-reads the current amount from the root storage instead of applying the change's delta, so
     * the cache always matches the storage. It asks for detection only after the scan has
     * completed; during a scan, processBatch reports once at the end.
     */
    private static final class CacheListener implements RootStorageListener {
        private final Binding binding;

        CacheListener(final Binding binding) {
            this.binding = binding;
        }

        @Override
        public void changed(final MutableResourceList.OperationResult result) {
            // Events for non-item resources, or those arriving after close or a storage detach,
            // are ignored.
            if (binding.closed || binding.rootStorage == null || result == null
                    || !(result.resource() instanceof ItemResource itemResource)) {
                return;
            }
            if (binding.scanning) {
                // Marked so processBatch skips this key, because the value written below is
                // already current.
                binding.changedDuringScan.add(itemResource);
            }
            final long currentAmount = binding.rootStorage.get(itemResource);
            if (currentAmount <= 0L) {
                binding.cached.remove(itemResource);
            } else {
                binding.cached.put(itemResource, currentAmount);
            }
            if (binding.scanComplete) {
                ContainerScanManager.requestDetection(binding.player);
            }
        }
    }
}
