/*
 * Tests quest item tasks reading a Beyond Dimensions net through an open DimensionsNetMenu. Each
 * test starts a fresh game with the beyonddimensions mod, fills the UnifiedStorage field, opens
 * the menu, ticks and checks task progress or what remains in storage. The expected behaviour is a
 * first scan spread over ticks by a per-tick entry limit, then updates that follow inserts. A bulk
 * clear causes a full rescan, and updates stop once the menu closes or the net is marked deleted.
 */
package com.zaltetec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wintercogs.beyonddimensions.api.dimensionnet.DimensionsNet;
import com.wintercogs.beyonddimensions.api.dimensionnet.UnifiedStorage;
import com.wintercogs.beyonddimensions.api.storage.key.impl.ItemStackKey;
import com.wintercogs.beyonddimensions.common.menu.DimensionsNetMenu;

import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(TestHost.class)
class BeyondDimensionsTest {
    private final Item apple = new Item();
    /**
     * Each test gets its own net, since TestHost builds a new instance of this class for every
     * test method.
     */
    private final UnifiedStorage storage = new UnifiedStorage(new DimensionsNet());

    static long count(UnifiedStorage storage, Item item) {
        // A new ItemStackKey is built for each lookup, so keys are expected to match by item
        // rather than by key instance.
        return storage.getStackByKey(new ItemStackKey(item)).amount();
    }

    @Test
    void netCountsOnceScannedFollowsInsertsAndStopsWhenClosed() {
        // The limit is 1 entry per tick and the net holds two keys. The scan therefore needs two
        // ticks: progress is 0 after the first and 10 after the second.
        ServerPlayer player = TestHost.start("max_beyond_dimensions_entries_per_player_per_tick = 1\n", "beyonddimensions");
        storage.insert(new ItemStackKey(new Item()), 3L, false);
        storage.insert(new ItemStackKey(apple), 10L, false);
        ItemTask task = TestHost.task(apple, 64L, false, player);
        player.openMenu(new DimensionsNetMenu(storage));

        TestHost.tick(1);
        assertEquals(0L, TestHost.progress(task, player), "one of two keys scanned");
        TestHost.tick(1);
        assertEquals(10L, TestHost.progress(task, player));
        // Once scanned, an insert of 4 shows on the next tick as 10 + 4 = 14.
        storage.insert(new ItemStackKey(apple), 4L, false);
        TestHost.tick(1);
        assertEquals(14L, TestHost.progress(task, player));
        // After closing, the next 4 apples are not counted and progress stays 14.
        player.closeContainer();
        storage.insert(new ItemStackKey(apple), 4L, false);
        TestHost.tick(1);
        assertEquals(14L, TestHost.progress(task, player));
    }

    @Test
    void consumingTaskTakesFromTheStorage() {
        ServerPlayer player = TestHost.start("", "beyonddimensions");
        storage.insert(new ItemStackKey(apple), 30L, false);
        ItemTask task = TestHost.task(apple, 12L, true, player);
        player.openMenu(new DimensionsNetMenu(storage));

        TestHost.tick(1);
        // 12 of the 30 apples are taken, completing the task and leaving 18.
        assertEquals(12L, TestHost.progress(task, player));
        assertEquals(18L, count(storage, apple));
    }

    @Test
    void broadChangeRescansTheWholeNet() {
        ServerPlayer player = TestHost.start("", "beyonddimensions");
        storage.insert(new ItemStackKey(apple), 10L, false);
        player.openMenu(new DimensionsNetMenu(storage));
        TestHost.tick(1);

        // clear() changes every entry at once. The tasks are created after it and the pears
        // inserted, and one tick later the cache must hold the 2 pears and none of the cleared
        // apples.
        storage.clear();
        ItemTask apples = TestHost.task(apple, 64L, false, player);
        Item pear = new Item();
        ItemTask pears = TestHost.task(pear, 64L, false, player);
        storage.insert(new ItemStackKey(pear), 2L, false);
        TestHost.tick(1);
        assertEquals(2L, TestHost.progress(pears, player));
        assertEquals(0L, TestHost.progress(apples, player), "the cleared apples are gone from the cache");
    }

    @Test
    void deletedNetEndsTheBinding() {
        ServerPlayer player = TestHost.start("", "beyonddimensions");
        storage.insert(new ItemStackKey(apple), 10L, false);
        ItemTask task = TestHost.task(apple, 64L, false, player);
        player.openMenu(new DimensionsNetMenu(storage));
        TestHost.tick(1);
        assertEquals(10L, TestHost.progress(task, player));

        // Marking the net deleted must end the binding, so the 5 apples inserted afterwards never
        // reach progress.
        storage.getNet().deleted = true;
        storage.insert(new ItemStackKey(apple), 5L, false);
        TestHost.tick(1);
        assertEquals(10L, TestHost.progress(task, player));
    }
}
