package appeng.api.implementations.menuobjects;

import appeng.api.storage.ITerminalHost;

/**
 * Stand-in for Applied Energistics 2's IPortableTerminal (outside code): a terminal carried as an item.
 */
public interface IPortableTerminal extends ITerminalHost {
}
