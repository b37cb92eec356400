package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

/**
 * Stand-in for Applied Energistics 2's StorageHelper (outside code): extraction that costs one unit of energy per item and takes no
 * more than the energy source can pay for.
 */
public final class StorageHelper {
    private StorageHelper() {
    }

    public static long poweredExtraction(IEnergySource energy, MEStorage storage, AEKey what, long amount,
                                         IActionSource source, Actionable mode) {
        long available = storage.extract(what, amount, Actionable.SIMULATE, source);
        long payable = Math.min(available, (long) energy.extractAEPower(available, Actionable.SIMULATE));
        if (payable <= 0L || mode == Actionable.SIMULATE) {
            return Math.max(0L, payable);
        }
        energy.extractAEPower(payable, Actionable.MODULATE);
        return storage.extract(what, payable, Actionable.MODULATE, source);
    }
}
