package appeng.api.networking.security;

import appeng.api.networking.IGridNode;

/**
 * Stand-in for Applied Energistics 2's IActionHost (outside code): something that acts on a grid through a node.
 */
public interface IActionHost {
    IGridNode getActionableNode();
}
