/*
 * Tests quest item tasks reading Refined Storage through two kinds of grid. One is a wireless grid
 * on a Network built from this instance's storage, energy and permission set; the other is a
 * portable grid with its own storage and battery. Each test starts a fresh game with
 * refinedstorage, fills storage, opens a grid bound to an inventory slot, ticks and checks
 * progress or what storage and energy remain. Expected: a first scan spread by a per-tick entry
 * limit, updates after inserts, and extraction only with EXTRACT permission and network energy.
 * The binding ends when the menu closes or the grid item leaves its slot.
 */
package com.zaltetec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.support.network.item.NetworkItemContext;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.grid.WirelessGrid;
import com.refinedmods.refinedstorage.common.grid.WirelessGridContainerMenu;
import com.refinedmods.refinedstorage.common.security.BuiltinPermission;
import com.refinedmods.refinedstorage.common.storage.portablegrid.PortableGrid;
import com.refinedmods.refinedstorage.common.storage.portablegrid.PortableGridItemContainerMenu;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(TestHost.class)
class RefinedStorageTest {
    private final Item apple = new Item();
    /**
     * These are fields so that a test can change what the network sees after the grid is open.
     * allowed is the permission set handed to the security component and is edited mid-test.
     * networkEnergy can be drained, and battery is read back after a take.
     */
    private final RootStorage storage = new RootStorage();
    private final EnergyStorage networkEnergy = new EnergyStorage(1000L);
    private final EnergyStorage battery = new EnergyStorage(100L);
    private final Set<BuiltinPermission> allowed = EnumSet.allOf(BuiltinPermission.class);

    /**
     * This is static so that QuestDetectionTest can fill its own grid the same way; EXECUTE
     * commits the insert.
     */
    static void insert(RootStorage storage, Item item, long amount) {
        storage.insert(new ItemResource(item), amount, Action.EXECUTE, null);
    }

    /**
     * Puts a grid item in the slot and opens a portable grid on it, with its own storage.
     */
    static void openPortableGrid(ServerPlayer player, int slot, RootStorage storage) {
        // The slot gets an item of its own so that the SlotReference points at a non-empty stack.
        player.getInventory().items.set(slot, new ItemStack(new Item(), 1));
        player.openMenu(new PortableGridItemContainerMenu(new PortableGrid(new EnergyStorage(100L), storage), new SlotReference(slot)));
    }

    private void openWirelessGrid(ServerPlayer player, int slot) {
        // Each call builds a new Network around the shared fields, so later changes to the fields
        // reach it.
        Network network = new Network(storage, new EnergyNetworkComponent(networkEnergy), new PlatformSecurityNetworkComponent(allowed));
        player.getInventory().items.set(slot, new ItemStack(new Item(), 1));
        player.openMenu(new WirelessGridContainerMenu(new WirelessGrid(new NetworkItemContext(network, battery)), new SlotReference(slot)));
    }

    @Test
    void wirelessGridCountsOnceScannedFollowsInsertsAndStopsWhenClosed() {
        // With 1 entry per tick and two resources stored, progress is 0 after one of the two
        // entries and 10 once both are scanned.
        ServerPlayer player = TestHost.start("max_refined_storage_entries_per_player_per_tick = 1\n", "refinedstorage");
        insert(storage, new Item(), 1L);
        insert(storage, apple, 10L);
        ItemTask task = TestHost.task(apple, 64L, false, player);
        openWirelessGrid(player, 2);

        TestHost.tick(1);
        assertEquals(0L, TestHost.progress(task, player), "one of two entries scanned");
        TestHost.tick(1);
        assertEquals(10L, TestHost.progress(task, player));
        // Once scanned, an insert of 5 shows on the next tick as 15.
        insert(storage, apple, 5L);
        TestHost.tick(1);
        assertEquals(15L, TestHost.progress(task, player));
        // Closing ends the binding, so the last 5 are not counted and progress stays 15.
        player.closeContainer();
        insert(storage, apple, 5L);
        TestHost.tick(1);
        assertEquals(15L, TestHost.progress(task, player));
    }

    @Test
    void portableGridCountsWhileOpen() {
        ServerPlayer player = TestHost.start("", "refinedstorage");
        // A separate storage is used because a portable grid carries its own storage rather than
        // the network's.
        RootStorage portable = new RootStorage();
        insert(portable, apple, 7L);
        ItemTask task = TestHost.task(apple, 64L, false, player);
        openPortableGrid(player, 1, portable);

        TestHost.tick(1);
        assertEquals(7L, TestHost.progress(task, player));
        player.closeContainer();
        insert(portable, apple, 1L);
        TestHost.tick(1);
        assertEquals(7L, TestHost.progress(task, player));
    }

    @Test
    void consumingTakesFromTheNetworkOnlyWithPermissionAndEnergy() {
        ServerPlayer player = TestHost.start("", "refinedstorage");
        insert(storage, apple, 30L);
        ItemTask refused = TestHost.task(apple, 10L, true, player);
        // EXTRACT is removed before the grid opens, so the consuming task takes nothing.
        allowed.remove(BuiltinPermission.EXTRACT);
        openWirelessGrid(player, 0);

        TestHost.tick(1);
        assertEquals(0L, TestHost.progress(refused, player), "EXTRACT refused");
        // With EXTRACT restored, an unrelated item is inserted to change the storage without
        // adding apples. The 10 taken next tick therefore come from the original 30, leaving 20.
        allowed.add(BuiltinPermission.EXTRACT);
        insert(storage, new Item(), 1L);
        TestHost.tick(1);
        assertEquals(10L, TestHost.progress(refused, player));
        assertEquals(20L, storage.get(new ItemResource(apple)));
        // The battery starts at 100 and is expected to lose exactly the wireless grid's configured
        // extract energy for this take.
        assertEquals(100L - Platform.INSTANCE.getConfig().getWirelessGrid().getExtractEnergyUsage(), battery.getStored());

        ItemTask unpowered = TestHost.task(apple, 10L, true, player);
        // Draining all 1000 leaves the network without energy, so the second task takes nothing
        // and 20 apples stay.
        networkEnergy.extract(1000L, Action.EXECUTE);
        insert(storage, new Item(), 1L);
        TestHost.tick(1);
        assertEquals(0L, TestHost.progress(unpowered, player), "the network has no energy");
        assertEquals(20L, storage.get(new ItemResource(apple)));
    }

    @Test
    void takingTheGridItemAwayEndsTheBinding() {
        ServerPlayer player = TestHost.start("", "refinedstorage");
        insert(storage, apple, 10L);
        ItemTask task = TestHost.task(apple, 64L, false, player);
        openWirelessGrid(player, 8);
        TestHost.tick(1);
        assertEquals(10L, TestHost.progress(task, player));

        // Emptying slot 8 removes the grid item the menu is bound to, so the 5 apples inserted
        // afterwards are not counted.
        player.getInventory().items.set(8, ItemStack.EMPTY);
        insert(storage, apple, 5L);
        TestHost.tick(1);
        assertEquals(10L, TestHost.progress(task, player));
    }
}
