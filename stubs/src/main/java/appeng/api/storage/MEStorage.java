package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

/**
 * Stand-in for Applied Energistics 2's MEStorage (outside code): amounts per key that insert and extract change; SIMULATE changes
 * nothing. Each call returns the amount moved.
 */
public final class MEStorage {
    private final KeyCounter stored = new KeyCounter();

    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (amount <= 0L) {
            return 0L;
        }
        if (mode == Actionable.MODULATE) {
            stored.add(what, amount);
        }
        return amount;
    }

    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long extracted = Math.max(0L, Math.min(amount, stored.get(what)));
        if (mode == Actionable.MODULATE) {
            stored.add(what, -extracted);
        }
        return extracted;
    }

    /**
     * A copy, so the caller may keep it while the storage changes.
     */
    public KeyCounter getAvailableStacks() {
        KeyCounter copy = new KeyCounter();
        for (Object2LongMap.Entry<AEKey> entry : stored) {
            copy.add(entry.getKey(), entry.getLongValue());
        }
        return copy;
    }
}
