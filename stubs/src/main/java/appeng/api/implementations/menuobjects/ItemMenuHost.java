package appeng.api.implementations.menuobjects;

import appeng.menu.locator.ItemMenuHostLocator;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Applied Energistics 2's ItemMenuHost (outside code): a menu host that is an item in a player's inventory.
 */
public abstract class ItemMenuHost<T extends Item> {
    private final ItemMenuHostLocator locator;
    private final ItemStack itemStack;

    protected ItemMenuHost(Player player, ItemMenuHostLocator locator) {
        this.locator = locator;
        this.itemStack = locator.locateItem(player);
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public Integer getPlayerInventorySlot() {
        return locator.slot();
    }

    public ItemMenuHostLocator getLocator() {
        return locator;
    }
}
