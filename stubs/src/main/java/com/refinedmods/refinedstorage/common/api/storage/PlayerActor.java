package com.refinedmods.refinedstorage.common.api.storage;

import com.refinedmods.refinedstorage.api.storage.Actor;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for Refined Storage's PlayerActor (outside code): a player who inserts or extracts.
 */
public record PlayerActor(ServerPlayer player) implements Actor {
}
