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

    @Test
    void taskCompletesFromContainerItemsAlone() {
        ServerPlayer player = TestHost.start("", "sophisticatedbackpacks", "beyonddimensions");
        player.getInventory().items.set(0, SophisticatedBackpacksTest.backpack(1, new ItemStack(apple, 30)));
        UnifiedStorage net = new UnifiedStorage(new DimensionsNet());
        net.insert(new ItemStackKey(apple), 34L, false);
        ItemTask task = TestHost.task(apple, 64L, false, player);
        player.openMenu(new DimensionsNetMenu(net));

        TestHost.tick(1);
        assertTrue(TeamData.get(player).isCompleted(task));
    }

    /**
     * The host keeps one menu open at a time; the open events alone bind the other two networks.
     */
    @Test
    void consumingTaskTakesWhatTheInventoryLacksFromEachContainerInTurn() {
        ServerPlayer player = TestHost.start("", "sophisticatedbackpacks", "refinedstorage", "ae2", "beyonddimensions");
        player.getInventory().items.set(0, new ItemStack(apple, 10));
        ItemStack backpack = SophisticatedBackpacksTest.backpack(1, new ItemStack(apple, 20));
        player.getInventory().items.set(1, backpack);
        RootStorage grid = new RootStorage();
        RefinedStorageTest.insert(grid, apple, 30L);
        RefinedStorageTest.openPortableGrid(player, 2, grid);
        MEStorageMenu terminal = AppliedEnergistics2Test.portableTerminal(player, 3, 100.0, apple, 30L);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, terminal));
        UnifiedStorage net = new UnifiedStorage(new DimensionsNet());
        net.insert(new ItemStackKey(apple), 50L, false);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, new DimensionsNetMenu(net)));
        ItemTask task = TestHost.task(apple, 100L, true, player);

        TestHost.tick(1);
        assertEquals(100L, TestHost.progress(task, player));
        assertTrue(player.getInventory().items.get(0).isEmpty());
        assertTrue(SophisticatedBackpacksTest.contents(backpack).getStackInSlot(0).isEmpty());
        assertEquals(0L, grid.get(new ItemResource(apple)));
        assertEquals(0L, AppliedEnergistics2Test.count(terminal.getHost().getInventory(), apple));
        assertEquals(40L, BeyondDimensionsTest.count(net, apple));
    }

    @Test
    void containersAreTakenFromOnlyWithAConsumeFlagOnAndNoCraftedItem() {
        ServerPlayer player = TestHost.start("""
            consume_from_containers = false
            consume_from_refined_storage = false
            consume_from_applied_energistics_2 = false
            consume_from_beyond_dimensions = false
            """, "sophisticatedbackpacks");
        player.getInventory().items.set(0, new ItemStack(apple, 10));
        ItemStack backpack = SophisticatedBackpacksTest.backpack(1, new ItemStack(apple, 20));
        player.getInventory().items.set(1, backpack);
        ItemTask task = TestHost.task(apple, 30L, true, player);

        TestHost.tick(1);
        assertEquals(10L, TestHost.progress(task, player), "every consume flag off");
        TestHost.set("consume_from_containers", true);
        task.submitTask(TeamData.get(player), player, new ItemStack(apple, 1));
        assertEquals(10L, TestHost.progress(task, player), "a crafted item");
        task.submitTask(TeamData.get(player), player, ItemStack.EMPTY);
        assertEquals(30L, TestHost.progress(task, player));
        assertTrue(SophisticatedBackpacksTest.contents(backpack).getStackInSlot(0).isEmpty());
    }

    @Test
    void completedQuestRequestsDetectionForOnlineMembers() {
        ServerPlayer alex = TestHost.start("");
        ServerPlayer bea = TestHost.join("Bea");
        TeamData team = new TeamData(TestHost.server, new ArrayList<>(), alex, bea);
        bea.getInventory().items.set(5, new ItemStack(apple, 4));
        ItemTask collect = TestHost.task(apple, 64L, false, bea);
        ItemTask finish = TestHost.task(new Item(), 1L, false, alex);

        TestHost.tick(1);
        assertEquals(0L, team.getProgress(collect));
        team.setProgress(finish, 1L);
        TestHost.tick(1);
        assertEquals(4L, team.getProgress(collect));
    }
}
