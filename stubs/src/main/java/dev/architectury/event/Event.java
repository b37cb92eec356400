package dev.architectury.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Architectury's Event (outside code): the listeners registered for one event, in
 * registration order, for the firing side to call.
 */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() {
        return listeners;
    }
}
