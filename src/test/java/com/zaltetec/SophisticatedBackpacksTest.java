/*
 * Tests quest item tasks counting and taking items inside Sophisticated Backpacks: in inventory
 * slots, inside other backpacks down to a configured depth, in the offhand and in Curios slots.
 * backpack builds a backpack stack with the given contents through its InventoryHandler, and
 * contents exposes that handler for setup and assertions. Both are static so that
 * QuestDetectionTest can reuse them. Each test starts a fresh game, places backpacks, ticks and
 * checks progress or slot counts.
 */
package com.zaltetec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import top.theillusivec4.curios.api.CuriosApi;

@ExtendWith(TestHost.class)
class SophisticatedBackpacksTest {
    private final Item apple = new Item();

    /**
     * Contents fill the slots from 0 upward, one stack per slot. Passing no stacks gives an empty
     * backpack of the given size.
     */
    static ItemStack backpack(int slots, ItemStack... contents) {
        ItemStack backpack = new ItemStack(new BackpackItem(slots), 1);
        for (int slot = 0; slot < contents.length; slot++) {
            // The handler is fetched from the stack for every slot. Writes through it are expected
            // to land in the stack, since tests read them back the same way.
            contents(backpack).setStackInSlot(slot, contents[slot]);
        }
        return backpack;
    }

    static InventoryHandler contents(ItemStack backpack) {
        return BackpackWrapper.fromStack(backpack).getInventoryHandler();
    }

    @Test
    void inventoryBackpackCountsOnceScannedThenFollowsItsSlots() {
        // The limit is one slot per tick. Slot 0 holds a nested backpack, slot 1 is empty and slot
        // 2 holds 5 apples, so the apples are reached only on the third tick.
        ServerPlayer player = TestHost.start("max_slots_per_player_per_tick = 1\n", "sophisticatedbackpacks");
        ItemStack backpack = backpack(3, backpack(1, new ItemStack(apple, 4)), ItemStack.EMPTY, new ItemStack(apple, 5));
        player.getInventory().items.set(4, backpack);
        ItemTask task = TestHost.task(apple, 64L, false, player);

        TestHost.tick(2);
        assertEquals(0L, TestHost.progress(task, player), "two of three slots scanned");
        TestHost.tick(1);
        // At the default depth 0 the nested backpack's 4 apples are skipped, so only slot 2's 5
        // count.
        assertEquals(5L, TestHost.progress(task, player), "the backpack inside is not opened at depth 0");
        // Once scanned, a change to slot 1 shows on the next tick as 5 + 3 = 8.
        contents(backpack).setStackInSlot(1, new ItemStack(apple, 3));
        TestHost.tick(1);
        assertEquals(8L, TestHost.progress(task, player));
        // The backpack moves to slot 5 with the same contents, and progress is expected to stay at
        // 8 through 63 further ticks.
        player.getInventory().items.set(5, backpack);
        player.getInventory().items.set(4, ItemStack.EMPTY);
        TestHost.tick(63);
        assertEquals(8L, TestHost.progress(task, player), "moved to another slot");
    }

    @Test
    void nestedBackpacksCountDownToTheConfiguredDepth() {
        // Depth 1 opens the inner backpack's 4 apples and the outer slot adds 1, giving 5. The
        // backpack inside the inner one is at depth 2, so its 2 apples are skipped.
        ServerPlayer player = TestHost.start("nested_backpack_depth = 1\n", "sophisticatedbackpacks");
        ItemStack inner = backpack(2, new ItemStack(apple, 4), backpack(1, new ItemStack(apple, 2)));
        player.getInventory().items.set(0, backpack(2, inner, new ItemStack(apple, 1)));
        ItemTask task = TestHost.task(apple, 64L, false, player);

        TestHost.tick(1);
        assertEquals(5L, TestHost.progress(task, player), "depth 1 is counted, depth 2 is not");
    }

    @Test
    void offhandAndCuriosBackpacksCountOnlyWhileEnabled() {
        // Every source starts off with a 1-second scan interval. After each flag is turned on, 20
        // ticks give a full interval for a new scan to include it.
        ServerPlayer player = TestHost.start("""
            enable_sophisticated_backpacks = false
            scan_interval_seconds = 1
            scan_armor_and_offhand = false
            scan_curios = false
            """, "sophisticatedbackpacks", "curios");
        player.getInventory().items.set(0, backpack(1, new ItemStack(apple, 1)));
        player.getInventory().offhand.set(0, backpack(1, new ItemStack(apple, 5)));
        CuriosApi.getCuriosInventory(player).orElseThrow().getEquippedCurios().setStackInSlot(2, backpack(1, new ItemStack(apple, 7)));
        ItemTask task = TestHost.task(apple, 64L, false, player);
        ItemTask trigger = TestHost.task(new Item(), 1L, false, player);
        // Completing the trigger task's quest requests detection, so the following tick runs a
        // scan.
        TeamData.get(player).setProgress(trigger, 1L);

        TestHost.tick(1);
        assertEquals(0L, TestHost.progress(task, player), "integration disabled");
        // Enabling the integration counts the inventory backpack's 1. Turning on armor and offhand
        // adds 5 for 6, and turning on Curios adds 7 for 13.
        TestHost.set("enable_sophisticated_backpacks", true);
        TestHost.tick(1);
        assertEquals(1L, TestHost.progress(task, player));
        TestHost.set("scan_armor_and_offhand", true);
        TestHost.tick(20);
        assertEquals(6L, TestHost.progress(task, player));
        TestHost.set("scan_curios", true);
        TestHost.tick(20);
        assertEquals(13L, TestHost.progress(task, player));
    }

    @Test
    void consumingTaskTakesFromTheBackpackSlots() {
        ServerPlayer player = TestHost.start("", "sophisticatedbackpacks");
        // 10 of the 12 apples in slots 0 and 2 are taken. Only the 2 left in total is checked, not
        // which slot kept them.
        ItemStack backpack = backpack(3, new ItemStack(apple, 6), ItemStack.EMPTY, new ItemStack(apple, 6));
        player.getInventory().items.set(0, backpack);
        ItemTask task = TestHost.task(apple, 10L, true, player);

        TestHost.tick(1);
        assertEquals(10L, TestHost.progress(task, player));
        assertEquals(2, contents(backpack).getStackInSlot(0).getCount() + contents(backpack).getStackInSlot(2).getCount());
    }

    @Test
    void withoutTheModNothingIsCountedOrTaken() {
        // Without the sophisticatedbackpacks mod loaded, neither task sees the 6 apples, and the
        // backpack keeps them all.
        ServerPlayer player = TestHost.start("");
        ItemStack backpack = backpack(1, new ItemStack(apple, 6));
        player.getInventory().items.set(0, backpack);
        ItemTask counted = TestHost.task(apple, 64L, false, player);
        ItemTask consumed = TestHost.task(apple, 64L, true, player);
        ItemTask trigger = TestHost.task(new Item(), 1L, false, player);
        TeamData.get(player).setProgress(trigger, 1L);

        TestHost.tick(1);
        assertEquals(0L, TestHost.progress(counted, player) + TestHost.progress(consumed, player));
        assertEquals(6, contents(backpack).getStackInSlot(0).getCount());
    }
}
