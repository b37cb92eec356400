/*
 * Tests how quest item tasks see Applied Energistics 2 storage. Each test starts a fresh game
 * through TestHost with the ae2 mod. It builds either a portable terminal with its own storage and
 * battery or a wireless terminal on a shared Grid, opens it as the player's menu, ticks the server
 * and reads task progress. Counting is expected only while a terminal is open, consuming stops
 * where power runs out, and wireless terminals on one grid share one cached snapshot that
 * refreshes on an interval. QuestDetectionTest reuses count and portableTerminal, so both are
 * static.
 */
package com.zaltetec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.helpers.PortableTerminalMenuHost;
import appeng.helpers.WirelessTerminalMenuHost;
import appeng.me.Grid;
import appeng.menu.locator.ItemMenuHostLocator;
import appeng.menu.me.common.MEStorageMenu;

import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(TestHost.class)
class AppliedEnergistics2Test {
    private final Item apple = new Item();

    /**
     * Reads the amount listed for the item's key in the storage's available stacks. The assertions
     * use it to see what a consuming task left behind.
     */
    static long count(MEStorage storage, Item item) {
        return storage.getAvailableStacks().get(AEItemKey.of(item));
    }

    /**
     * Puts a terminal item in the slot, with its own storage holding the items and a battery.
     */
    static MEStorageMenu portableTerminal(ServerPlayer player, int slot, double power, Item item, long amount) {
        // The terminal item gets a new Item of its own, distinct from the apples being counted,
        // and sits in the slot that the locator points at.
        player.getInventory().items.set(slot, new ItemStack(new Item(), 1));
        PortableTerminalMenuHost host = new PortableTerminalMenuHost(player, new ItemMenuHostLocator(slot), power);
        // MODULATE commits the insert, so the storage already holds the amount before the menu is
        // built.
        host.getInventory().insert(AEItemKey.of(item), amount, Actionable.MODULATE, null);
        return new MEStorageMenu(host);
    }

    /**
     * A wireless terminal reads its storage through the grid node. Two players opened on nodes of
     * one Grid therefore reach the same inventory.
     */
    private static void openWirelessTerminal(ServerPlayer player, Grid.Node node) {
        player.getInventory().items.set(0, new ItemStack(new Item(), 1));
        player.openMenu(new MEStorageMenu(new WirelessTerminalMenuHost(player, new ItemMenuHostLocator(0), node)));
    }

    @Test
    void portableTerminalCountsWhileOpen() {
        ServerPlayer player = TestHost.start("", "ae2");
        ItemTask task = TestHost.task(apple, 64L, false, player);
        MEStorageMenu menu = portableTerminal(player, 3, 100.0, apple, 12L);
        player.openMenu(menu);

        // One tick is enough for the open terminal's 12 apples to count.
        TestHost.tick(1);
        assertEquals(12L, TestHost.progress(task, player));
        // After closing, the 3 apples added below must stay unseen through 60 ticks, so progress
        // remains 12 rather than 15.
        player.closeContainer();
        menu.getHost().getInventory().insert(AEItemKey.of(apple), 3L, Actionable.MODULATE, null);
        TestHost.tick(60);
        assertEquals(12L, TestHost.progress(task, player));
    }

    @Test
    void wirelessTerminalsOnOneGridShareARefreshedCache() {
        // A refresh interval of 1 second is 20 ticks, and the tick(19) then tick(1) split below
        // straddles it.
        ServerPlayer alex = TestHost.start("applied_energistics_2_refresh_interval_seconds = 1\n", "ae2");
        ServerPlayer bea = TestHost.join("Bea");
        Grid grid = new Grid(1000.0);
        grid.getInventory().insert(AEItemKey.of(apple), 10L, Actionable.MODULATE, null);
        ItemTask alexTask = TestHost.task(apple, 64L, false, alex);
        ItemTask beaTask = TestHost.task(apple, 64L, false, bea);
        // Alex's terminal opens while the grid holds 10. The 5 inserted before Bea opens hers stay
        // hidden until the refresh, because Bea reads the cache that Alex's terminal filled.
        openWirelessTerminal(alex, grid.createNode());
        grid.getInventory().insert(AEItemKey.of(apple), 5L, Actionable.MODULATE, null);
        openWirelessTerminal(bea, grid.createNode());

        TestHost.tick(19);
        assertEquals(10L, TestHost.progress(alexTask, alex));
        assertEquals(10L, TestHost.progress(beaTask, bea), "the cache alex's terminal filled");
        // The twentieth tick reaches the refresh, and both players see all 15 apples.
        TestHost.tick(1);
        assertEquals(15L, TestHost.progress(alexTask, alex));
        assertEquals(15L, TestHost.progress(beaTask, bea));
    }

    @Test
    void consumingTakesOnlyWhatTheBatteryPaysFor() {
        ServerPlayer player = TestHost.start("", "ae2");
        ItemTask task = TestHost.task(apple, 10L, true, player);
        // The task wants 10 of the 20 apples, but the battery holds 7.0. The expected result is 7
        // apples taken and an empty battery, which fits one unit of power per apple.
        MEStorageMenu menu = portableTerminal(player, 3, 7.0, apple, 20L);
        player.openMenu(menu);

        TestHost.tick(1);
        assertEquals(7L, TestHost.progress(task, player));
        assertEquals(13L, count(menu.getHost().getInventory(), apple));
        // SIMULATE asks how much could be drawn without drawing it, so 0.0 means the battery is
        // spent.
        assertEquals(0.0, ((PortableTerminalMenuHost) menu.getHost()).extractAEPower(1.0, Actionable.SIMULATE));
    }

    @Test
    void wirelessConsumingIsPaidFromTheGridAndShownToTheSharedCache() {
        ServerPlayer alex = TestHost.start("", "ae2");
        ServerPlayer bea = TestHost.join("Bea");
        // A grid with 3.0 power and 10 apples. A consuming task of 5 is expected to stop at 3,
        // leaving 7.
        Grid grid = new Grid(3.0);
        grid.getInventory().insert(AEItemKey.of(apple), 10L, Actionable.MODULATE, null);
        ItemTask consumed = TestHost.task(apple, 5L, true, alex);
        openWirelessTerminal(alex, grid.createNode());

        TestHost.tick(1);
        assertEquals(3L, TestHost.progress(consumed, alex), "the grid had power for 3");
        assertEquals(7L, count(grid.getInventory(), apple));
        ItemTask beaCount = TestHost.task(apple, 64L, false, bea);
        // Bea's terminal opens on the same grid after the take. Her count of 7 before any refresh
        // shows the take was written into the shared cache at once.
        openWirelessTerminal(bea, grid.createNode());
        TestHost.tick(1);
        assertEquals(7L, TestHost.progress(beaCount, bea), "before the next refresh");
    }

    @Test
    void inactiveNodeLeavesTheSnapshotEmptyAndTakesNothing() {
        ServerPlayer player = TestHost.start("", "ae2");
        Grid grid = new Grid(1000.0);
        grid.getInventory().insert(AEItemKey.of(apple), 10L, Actionable.MODULATE, null);
        ItemTask counted = TestHost.task(apple, 64L, false, player);
        ItemTask consumed = TestHost.task(apple, 5L, true, player);
        Grid.Node node = grid.createNode();
        // With the node inactive, neither task gets anything and the grid keeps all 10 apples.
        node.setActive(false);
        openWirelessTerminal(player, node);

        TestHost.tick(1);
        // Both tasks are checked at once through the sum of their progress.
        assertEquals(0L, TestHost.progress(counted, player) + TestHost.progress(consumed, player));
        assertEquals(10L, count(grid.getInventory(), apple));
    }
}
