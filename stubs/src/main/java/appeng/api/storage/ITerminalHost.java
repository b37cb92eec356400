package appeng.api.storage;

/**
 * Stand-in for Applied Energistics 2's ITerminalHost (outside code): what a terminal menu shows.
 */
public interface ITerminalHost {
    MEStorage getInventory();
}
