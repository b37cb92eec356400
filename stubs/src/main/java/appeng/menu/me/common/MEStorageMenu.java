package appeng.menu.me.common;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.storage.ITerminalHost;

import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Stand-in for Applied Energistics 2's MEStorageMenu (outside code): a terminal menu; its grid node is its host's, if any.
 */
public class MEStorageMenu extends AbstractContainerMenu {
    private final ITerminalHost host;

    public MEStorageMenu(ITerminalHost host) {
        this.host = host;
    }

    public ITerminalHost getHost() {
        return host;
    }

    public IGridNode getGridNode() {
        return host instanceof IActionHost actionHost ? actionHost.getActionableNode() : null;
    }
}
