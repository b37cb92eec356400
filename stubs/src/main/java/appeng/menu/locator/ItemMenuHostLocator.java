package appeng.menu.locator;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Applied Energistics 2's ItemMenuHostLocator (outside code): finds a menu's item in a player inventory slot.
 */
public record ItemMenuHostLocator(int slot) {
    public ItemStack locateItem(Player player) {
        return player.getInventory().getItem(slot);
    }
}
