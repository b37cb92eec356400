/*
 * After the quest library's own submitTask body runs, the task, team data, player and crafted item
 * are passed on to ContainerScanManager.consumeMatching.
 */
package com.zaltetec.mixin;

import com.zaltetec.container.ContainerScanManager;

import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ItemTask.class, remap = false)
public abstract class ItemTaskMixin {

    @Inject(method = "submitTask", at = @At("TAIL"))
    private void zaltetec$consumeFromContainers(TeamData teamData, ServerPlayer player, ItemStack craftedItem, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not an ItemTask at compile
        // time, though at runtime this is the ItemTask instance.
        ContainerScanManager.consumeMatching((ItemTask) (Object) this, teamData, player, craftedItem);
    }
}
