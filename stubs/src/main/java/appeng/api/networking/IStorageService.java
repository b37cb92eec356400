package appeng.api.networking;

import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

/**
 * Stand-in for Applied Energistics 2's IStorageService (outside code): a grid's storage and its inventory as last counted.
 */
public interface IStorageService {
    MEStorage getInventory();

    KeyCounter getCachedInventory();
}
