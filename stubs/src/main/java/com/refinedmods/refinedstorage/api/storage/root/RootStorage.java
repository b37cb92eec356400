package com.refinedmods.refinedstorage.api.storage.root;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Refined Storage's RootStorage (outside code): a network's or portable grid's resource amounts. An executed
 * insert or extract tells every listener; a simulated one changes nothing.
 */
public final class RootStorage implements Storage {
    private final Map<ResourceKey, Long> amounts = new LinkedHashMap<>();
    private final List<RootStorageListener> listeners = new ArrayList<>();

    public Collection<ResourceAmount> getAll() {
        List<ResourceAmount> all = new ArrayList<>();
        amounts.forEach((resource, amount) -> all.add(new ResourceAmount(resource, amount)));
        return all;
    }

    public long get(ResourceKey resource) {
        return amounts.getOrDefault(resource, 0L);
    }

    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        // Accepts any positive amount, since this stub has no capacity; Refined Storage's root
        // storage inserts only what its storage sources can hold.
        return amount <= 0L ? 0L : change(resource, amount, action);
    }

    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        long taken = Math.min(amount, get(resource));
        return taken <= 0L ? 0L : -change(resource, -taken, action);
    }

    private long change(ResourceKey resource, long change, Action action) {
        if (action == Action.EXECUTE) {
            long amount = get(resource) + change;
            if (amount > 0L) {
                amounts.put(resource, amount);
            } else {
                amounts.remove(resource);
            }
            new ArrayList<>(listeners).forEach(listener -> listener.changed(new MutableResourceList.OperationResult(resource, change)));
        }
        return change;
    }

    public void addListener(RootStorageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RootStorageListener listener) {
        listeners.remove(listener);
    }
}
