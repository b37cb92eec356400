package dev.ftb.mods.ftbquests.util;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for FTB Quests' inventory listener (outside code): detection summarizes the player's
 * inventory, then submits every unfinished item task of the player's team.
 */
public final class FTBQuestsInventoryListener {
    private FTBQuestsInventoryListener() {
    }

    /**
     * The stand-in's tasks have no ids, so sourceTask (0 for every task) is not looked at.
     */
    public static void detect(ServerPlayer player, ItemStack craftedItem, long sourceTask) {
        TeamData teamData = TeamData.get(player);
        if (teamData == null) {
            return;
        }
        PlayerInventorySummary.build(player);
        for (Quest quest : teamData.getQuests()) {
            for (ItemTask task : quest.getTasks()) {
                if (!teamData.isCompleted(task)) {
                    task.submitTask(teamData, player, craftedItem);
                }
            }
        }
    }
}
