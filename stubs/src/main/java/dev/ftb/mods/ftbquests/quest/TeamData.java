package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.events.ObjectCompletedEvent;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for FTB Quests' TeamData (outside code): a team's members, its quests and its progress
 * per task. When a task's progress completes its quest, ObjectCompletedEvent.QUEST fires.
 */
public final class TeamData {
    private static final List<TeamData> TEAMS = new ArrayList<>();
    private final MinecraftServer server;
    private final List<Quest> quests;
    private final List<UUID> members = new ArrayList<>();
    private final Map<ItemTask, Long> progress = new HashMap<>();

    public TeamData(MinecraftServer server, List<Quest> quests, ServerPlayer... members) {
        this.server = server;
        this.quests = quests;
        for (ServerPlayer member : members) {
            this.members.add(member.getUUID());
        }
        TEAMS.add(this);
    }

    public static TeamData get(ServerPlayer player) {
        return TEAMS.stream().filter(team -> team.members.contains(player.getUUID())).findFirst().orElse(null);
    }

    public List<Quest> getQuests() {
        return quests;
    }

    public List<ServerPlayer> getOnlineMembers() {
        List<ServerPlayer> online = new ArrayList<>();
        for (UUID member : members) {
            ServerPlayer player = server.getPlayerList().getPlayer(member);
            if (player != null) {
                online.add(player);
            }
        }
        return online;
    }

    public long getProgress(ItemTask task) {
        return progress.getOrDefault(task, 0L);
    }

    public boolean isCompleted(ItemTask task) {
        return getProgress(task) >= task.getMaxProgress();
    }

    public void addProgress(ItemTask task, long amount) {
        setProgress(task, getProgress(task) + amount);
    }

    public void setProgress(ItemTask task, long value) {
        boolean questWasCompleted = isCompleted(task.getQuest());
        progress.put(task, Math.max(0L, Math.min(value, task.getMaxProgress())));
        if (!questWasCompleted && isCompleted(task.getQuest())) {
            ObjectCompletedEvent.QuestEvent event = new ObjectCompletedEvent.QuestEvent(this);
            ObjectCompletedEvent.QUEST.listeners().forEach(listener -> listener.apply(event));
        }
    }

    private boolean isCompleted(Quest quest) {
        return quest.getTasks().stream().allMatch(this::isCompleted);
    }
}
