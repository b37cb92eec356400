package appeng.helpers;

import appeng.api.implementations.menuobjects.IPortableTerminal;
import appeng.api.implementations.menuobjects.ItemMenuHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.storage.MEStorage;
import appeng.menu.locator.ItemMenuHostLocator;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Stand-in for Applied Energistics 2's wireless terminal host (outside code): a terminal item linked to a grid through a node; it
 * shows the grid's storage.
 */
public final class WirelessTerminalMenuHost extends ItemMenuHost<Item> implements IPortableTerminal, IActionHost {
    private final IGridNode node;

    public WirelessTerminalMenuHost(Player player, ItemMenuHostLocator locator, IGridNode node) {
        super(player, locator);
        this.node = node;
    }

    @Override
    public IGridNode getActionableNode() {
        return node;
    }

    @Override
    public MEStorage getInventory() {
        return node.getGrid().getStorageService().getInventory();
    }
}
