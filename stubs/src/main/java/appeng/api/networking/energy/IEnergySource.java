package appeng.api.networking.energy;

import appeng.api.config.Actionable;

/**
 * Stand-in for Applied Energistics 2's IEnergySource (outside code): gives up stored power; returns what was (or would be) given.
 */
public interface IEnergySource {
    double extractAEPower(double amount, Actionable mode);
}
