package com.refinedmods.refinedstorage.api.network;

import java.util.List;

/**
 * Stand-in for Refined Storage's Network (outside code): a set of network components, looked up by type.
 */
public final class Network {
    private final List<Object> components;

    public Network(Object... components) {
        this.components = List.of(components);
    }

    /**
     * The first component of that type, or null.
     */
    public <T> T getComponent(Class<T> type) {
        return components.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
