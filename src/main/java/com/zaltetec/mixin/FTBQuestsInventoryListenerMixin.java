/*
 * After the quest library builds a player's inventory summary, every stack in that player's active
 * container snapshot is added to the same two static collections. Anything reading the summary
 * afterwards then sees those stacks alongside the player's own items.
 */
package com.zaltetec.mixin;

import com.zaltetec.container.ContainerScanManager;

import dev.ftb.mods.ftbquests.util.FTBQuestsInventoryListener;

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

@Mixin(value = FTBQuestsInventoryListener.class, remap = false)
public abstract class FTBQuestsInventoryListenerMixin {

    @Shadow
    @Final
    private static Map<Item, List<ItemStack>> inventorySummaryCache;

    @Shadow
    @Final
    private static List<ItemStack> nonEmptyStacks;

    /**
     * Runs after the original body, so the snapshot stacks are added on top of whatever that body
     * collected.
     */
    @Inject(method = "buildInventorySummary", at = @At("TAIL"))
    private static void zaltetec$appendContainerSnapshot(ServerPlayer player, CallbackInfo ci) {
        for (ItemStack stack : ContainerScanManager.getActiveSnapshot(player)) {
            inventorySummaryCache.computeIfAbsent(stack.getItem(), item -> new ArrayList<>()).add(stack);
            nonEmptyStacks.add(stack);
        }
    }
}
