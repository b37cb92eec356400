/*
 * Tests detection across several integrations at once. Inventory, backpack, Refined Storage grid,
 * Applied Energistics 2 terminal and Beyond Dimensions net all add to one task. Consuming tasks
 * take whatever the inventory lacks from the containers in a fixed order, and each container's
 * config flag gates taking from it. Completing a quest requests detection for every online team
 * member. startWithAppleEverywhere builds the shared setup from the other test classes' static
 * helpers and keeps the backpack and terminal in fields for assertApplesLeft.
 */
package com.zaltetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.menu.me.common.MEStorageMenu;

import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.wintercogs.beyonddimensions.api.dimensionnet.DimensionsNet;
import com.wintercogs.beyonddimensions.api.dimensionnet.UnifiedStorage;
import com.wintercogs.beyonddimensions.api.storage.key.impl.ItemStackKey;
import com.wintercogs.beyonddimensions.common.menu.DimensionsNetMenu;

import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(TestHost.class)
class QuestDetectionTest {
    private final Item apple = new Item();
    /**
     * These are fields so that assertApplesLeft can read each container's remainder after the
     * tasks run.
     */
    private final RootStorage grid = new RootStorage();
    private final UnifiedStorage net = new UnifiedStorage(new DimensionsNet());
    private ItemStack backpack;
    private MEStorageMenu terminal;

    @Test
    void taskCompletesFromContainerItemsAlone() {
        ServerPlayer player = TestHost.start("", "sophisticatedbackpacks", "beyonddimensions");
        // 30 apples in a backpack plus 34 in the net make exactly 64, with none in the inventory,
        // so completion comes from containers alone.
        player.getInventory().items.set(0, SophisticatedBackpacksTest.backpack(1, new ItemStack(apple, 30)));
        net.insert(new ItemStackKey(apple), 34L, false);
        ItemTask task = TestHost.task(apple, 64L, false, player);
        player.openMenu(new DimensionsNetMenu(net));

        TestHost.tick(1);
        assertTrue(TeamData.get(player).isCompleted(task));
    }

    /**
     * Ten apples in the inventory, 20 in a backpack, 30 in a portable grid, 40 in a portable
     * terminal and 50 in a net. The host keeps one menu open at a time; the open events alone bind
     * the terminal and the net beside the grid.
     */
    private ServerPlayer startWithAppleEverywhere(String config) {
        ServerPlayer player = TestHost.start(config, "sophisticatedbackpacks", "refinedstorage", "ae2", "beyonddimensions");
        player.getInventory().items.set(0, new ItemStack(apple, 10));
        backpack = SophisticatedBackpacksTest.backpack(1, new ItemStack(apple, 20));
        player.getInventory().items.set(1, backpack);
        RefinedStorageTest.insert(grid, apple, 30L);
        // The portable grid becomes the player's one open menu. The terminal and net are bound
        // only by posting Open events for them, without replacing that menu.
        RefinedStorageTest.openPortableGrid(player, 2, grid);
        terminal = AppliedEnergistics2Test.portableTerminal(player, 3, 100.0, apple, 40L);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, terminal));
        net.insert(new ItemStackKey(apple), 50L, false);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, new DimensionsNetMenu(net)));
        return player;
    }

    private void assertApplesLeft(long backpackApples, long gridApples, long terminalApples, long netApples) {
        assertEquals(backpackApples, SophisticatedBackpacksTest.contents(backpack).getStackInSlot(0).getCount());
        assertEquals(gridApples, grid.get(new ItemResource(apple)));
        assertEquals(terminalApples, AppliedEnergistics2Test.count(terminal.getHost().getInventory(), apple));
        assertEquals(netApples, BeyondDimensionsTest.count(net, apple));
    }

    @Test
    void consumingTasksTakeWhatTheInventoryLacksFromEachContainerInTurn() {
        // 25 are wanted: the 10 in the inventory go first, then 15 of the backpack's 20. That
        // leaves 5 in the backpack and every other container untouched.
        ServerPlayer player = startWithAppleEverywhere("");
        ItemTask first = TestHost.task(apple, 25L, true, player);
        TestHost.tick(1);
        assertEquals(25L, TestHost.progress(first, player));
        assertTrue(player.getInventory().items.get(0).isEmpty());
        assertApplesLeft(5L, 30L, 40L, 50L);

        // 50 more are taken: 5 from the backpack, all 30 from the grid, then 15 of the terminal's
        // 40. That leaves 25 in the terminal and the net's 50 untouched.
        ItemTask second = TestHost.task(apple, 50L, true, player);
        TestHost.tick(1);
        assertEquals(50L, TestHost.progress(second, player), "detection again, as the first quest completed");
        assertApplesLeft(0L, 0L, 25L, 50L);
    }

    @Test
    void containersAreTakenFromOnlyWithTheirConsumeFlagOnAndNoCraftedItem() {
        ServerPlayer player = startWithAppleEverywhere("""
            consume_from_containers = false
            consume_from_refined_storage = false
            consume_from_applied_energistics_2 = false
            consume_from_beyond_dimensions = false
            """);
        ItemTask task = TestHost.task(apple, 100L, true, player);

        TestHost.tick(1);
        // With every consume flag off, only the 10 inventory apples can be taken.
        assertEquals(10L, TestHost.progress(task, player), "every consume flag off");
        assertApplesLeft(20L, 30L, 40L, 50L);
        TestHost.set("consume_from_containers", true);
        // A non-empty stack is treated as a crafted item, so nothing is taken from containers even
        // with consume_from_containers back on.
        task.submitTask(TeamData.get(player), player, new ItemStack(apple, 1));
        assertEquals(10L, TestHost.progress(task, player), "a crafted item");
        // With an empty stack the backpack's 20 are taken, bringing progress to 30.
        task.submitTask(TeamData.get(player), player, ItemStack.EMPTY);
        assertEquals(30L, TestHost.progress(task, player));
        assertApplesLeft(0L, 30L, 40L, 50L);
    }

    @Test
    void completedQuestRequestsDetectionForEveryOnlineMember() {
        ServerPlayer alex = TestHost.start("");
        ServerPlayer bea = TestHost.join("Bea");
        // Both players share this one team, so the three tasks created below all go into it.
        TeamData team = new TeamData(TestHost.server, new ArrayList<>(), alex, bea);
        Item pear = new Item();
        alex.getInventory().items.set(5, new ItemStack(pear, 2));
        bea.getInventory().items.set(5, new ItemStack(apple, 4));
        ItemTask pears = TestHost.task(pear, 64L, false, alex);
        ItemTask apples = TestHost.task(apple, 64L, false, bea);
        ItemTask finish = TestHost.task(new Item(), 1L, false, alex);

        // The first tick leaves pears and apples uncounted. Completing the finish task is expected
        // to request detection for both members, so Alex's 2 pears and Bea's 4 apples show up on
        // the next tick.
        TestHost.tick(1);
        assertEquals(0L, team.getProgress(pears) + team.getProgress(apples));
        team.setProgress(finish, 1L);
        TestHost.tick(1);
        assertEquals(2L, team.getProgress(pears));
        assertEquals(4L, team.getProgress(apples));
    }
}
