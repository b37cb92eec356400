package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.util.PlayerInventorySummary;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for FTB Quests' ItemTask (outside code): wants a count of one item. Submitting counts
 * the matching stacks of the last PlayerInventorySummary, or, for a consuming task with no crafted
 * item, takes matching items out of the player's main inventory.
 */
public class ItemTask {
    private final Quest quest;
    private final Item item;
    private final long count;
    private final boolean consumeItems;

    public ItemTask(Quest quest, Item item, long count, boolean consumeItems) {
        this.quest = quest;
        this.item = item;
        this.count = count;
        this.consumeItems = consumeItems;
        quest.getTasks().add(this);
    }

    public Quest getQuest() {
        return quest;
    }

    public boolean test(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() == item;
    }

    public boolean consumesResources() {
        return consumeItems;
    }

    public long getMaxProgress() {
        return count;
    }

    public void submitTask(TeamData teamData, ServerPlayer player, ItemStack craftedItem) {
        if (teamData.isCompleted(this)) {
            return;
        }
        if (!consumeItems) {
            long found = 0L;
            for (ItemStack stack : PlayerInventorySummary.getStacks(item)) {
                found += test(stack) ? stack.getCount() : 0;
            }
            if (found > teamData.getProgress(this)) {
                teamData.setProgress(this, found);
            }
        } else if (craftedItem.isEmpty()) {
            List<ItemStack> items = player.getInventory().items;
            for (int slot = 0; slot < items.size() && !teamData.isCompleted(this); slot++) {
                ItemStack stack = items.get(slot);
                if (test(stack)) {
                    int taken = (int) Math.min(stack.getCount(), count - teamData.getProgress(this));
                    items.set(slot, stack.getCount() > taken ? new ItemStack(item, stack.getCount() - taken) : ItemStack.EMPTY);
                    teamData.addProgress(this, taken);
                }
            }
        }
    }
}
