/*
 * Keeps amounts in insertion order and drops a key once its total reaches zero; insert and extract
 * both run through change, which on a simulated or zero amount alters nothing and tells no
 * listener, and listeners are copied before being called.
 */
package com.wintercogs.beyonddimensions.api.dimensionnet;

import com.wintercogs.beyonddimensions.api.storage.key.IStackKey;
import com.wintercogs.beyonddimensions.api.storage.key.KeyAmount;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Beyond Dimensions' UnifiedStorage (outside code): a net's amounts per key. Delta subscribers hear each insert
 * and extract; 'any' subscribers hear a broad change (clear). Closing a subscription stops it.
 */
public final class UnifiedStorage {
    private final DimensionsNet net;
    private final Map<IStackKey<?>, Long> amounts = new LinkedHashMap<>();
    private final List<DeltaListener> deltaListeners = new ArrayList<>();
    private final List<Runnable> anyListeners = new ArrayList<>();

    public UnifiedStorage(DimensionsNet net) {
        this.net = net;
    }

    public DimensionsNet getNet() {
        return net;
    }

    public List<KeyAmount> getStorage() {
        List<KeyAmount> storage = new ArrayList<>();
        amounts.forEach((key, amount) -> storage.add(new KeyAmount(key, amount)));
        return storage;
    }

    public KeyAmount getStackByKey(IStackKey<?> key) {
        return new KeyAmount(key, amounts.getOrDefault(key, 0L));
    }

    public KeyAmount insert(IStackKey<?> key, long amount, boolean simulate) {
        return change(key, Math.max(0L, amount), simulate, true);
    }

    /**
     * The last flag is accepted as the callers pass it and not looked at.
     */
    public KeyAmount extract(IStackKey<?> key, long amount, boolean simulate, boolean flag) {
        return change(key, Math.max(0L, Math.min(amount, amounts.getOrDefault(key, 0L))), simulate, false);
    }

    private KeyAmount change(IStackKey<?> key, long amount, boolean simulate, boolean insert) {
        if (!simulate && amount > 0L) {
            long total = amounts.getOrDefault(key, 0L) + (insert ? amount : -amount);
            if (total > 0L) {
                amounts.put(key, total);
            } else {
                amounts.remove(key);
            }
            new ArrayList<>(deltaListeners).forEach(listener -> listener.onDelta(key, amount, insert));
        }
        return new KeyAmount(key, amount);
    }

    public void clear() {
        amounts.clear();
        new ArrayList<>(anyListeners).forEach(Runnable::run);
    }

    public AutoCloseable subscribeDelta(Object owner, DeltaListener listener) {
        deltaListeners.add(listener);
        return () -> deltaListeners.remove(listener);
    }

    public AutoCloseable subscribeAny(Object owner, Runnable listener) {
        anyListeners.add(listener);
        return () -> anyListeners.remove(listener);
    }

    @FunctionalInterface
    public interface DeltaListener {
        void onDelta(IStackKey<?> key, long size, boolean insert);
    }
}
