package appeng.api.networking;

/**
 * Stand-in for Applied Energistics 2's IGridNode (outside code): a device's place on a grid.
 */
public interface IGridNode {
    IGrid getGrid();

    boolean isActive();
}
