package appeng.api.networking;

import appeng.api.networking.energy.IEnergySource;

/**
 * Stand-in for Applied Energistics 2's IGrid (outside code): an ME network with its energy and storage services.
 */
public interface IGrid {
    IEnergySource getEnergyService();

    IStorageService getStorageService();
}
