package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.Iterator;

/**
 * Stand-in for Applied Energistics 2's KeyCounter (outside code): amounts per key; a key whose amount reaches zero is dropped.
 */
public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongOpenHashMap<AEKey> amounts = new Object2LongOpenHashMap<>();

    public long get(AEKey key) {
        return amounts.getLong(key);
    }

    public void add(AEKey key, long amount) {
        long total = amounts.getLong(key) + amount;
        if (total > 0L) {
            amounts.put(key, total);
        } else {
            amounts.removeLong(key);
        }
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return amounts.object2LongEntrySet().iterator();
    }
}
