/*
 * Adds the non-empty stacks of the player's active container snapshot to FTB Quests' inventory
 * summary each time that summary is built. The summary state lives in two shared static
 * collections, so the additions here are visible to whatever reads the summary afterwards.
 */
package com.zaltetec.mixin;

import com.zaltetec.container.ContainerScanManager;

import dev.ftb.mods.ftbquests.util.PlayerInventorySummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks FTB Quests' PlayerInventorySummary build so that the non-empty stacks
 * of the player's active container snapshot are added to the summary.
 */
@Mixin(value = PlayerInventorySummary.class, remap = false)
public abstract class PlayerInventorySummaryMixin {

    @Shadow @Final private static Map<Item, List<ItemStack>> stacksByItem;
    @Shadow @Final private static List<ItemStack> nonEmptyStacks;

    /**
     * At TAIL the summary's own entries are already present, so snapshot stacks are appended after
     * them.
     */
    @Inject(method = "build", at = @At("TAIL"))
    private static void zaltetec$appendContainerSnapshot(ServerPlayer serverPlayer, CallbackInfo ci) {
        for (ItemStack stack : ContainerScanManager.getActiveSnapshot(serverPlayer)) {
            // Skipping empty stacks keeps both collections free of entries for them.
            if (!stack.isEmpty()) {
                // The first stack of an item creates its list, so two snapshot stacks of one item
                // give one key holding two entries.
                stacksByItem.computeIfAbsent(stack.getItem(), item -> new ArrayList<>()).add(stack);
                // The same stack object is added to both collections.
                nonEmptyStacks.add(stack);
            }
        }
    }
}
