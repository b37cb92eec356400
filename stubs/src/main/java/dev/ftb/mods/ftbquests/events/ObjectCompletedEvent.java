package dev.ftb.mods.ftbquests.events;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import dev.ftb.mods.ftbquests.quest.TeamData;

import java.util.List;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for FTB Quests' ObjectCompletedEvent (outside code): QUEST fires when a team completes
 * a quest.
 */
public final class ObjectCompletedEvent {
    public static final Event<Function<QuestEvent, EventResult>> QUEST = new Event<>();

    private ObjectCompletedEvent() {
    }

    public static final class QuestEvent {
        private final TeamData teamData;

        public QuestEvent(TeamData teamData) {
            this.teamData = teamData;
        }

        public List<ServerPlayer> getOnlineMembers() {
            return teamData.getOnlineMembers();
        }
    }
}
