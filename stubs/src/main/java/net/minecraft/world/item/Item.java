package net.minecraft.world.item;

/**
 * Stand-in for Minecraft's Item (host): an item type. Types are single instances and compare by
 * identity, as registered items do.
 */
public class Item {
}
