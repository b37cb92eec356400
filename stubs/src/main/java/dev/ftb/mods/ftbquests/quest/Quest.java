package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FTB Quests' Quest (outside code): a quest is complete when all its tasks are.
 */
public final class Quest {
    private final List<ItemTask> tasks = new ArrayList<>();

    public List<ItemTask> getTasks() {
        return tasks;
    }
}
