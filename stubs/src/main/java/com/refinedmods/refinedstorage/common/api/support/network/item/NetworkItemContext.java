package com.refinedmods.refinedstorage.common.api.support.network.item;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;

import java.util.Optional;

/**
 * Stand-in for Refined Storage's NetworkItemContext (outside code): a network item's link to its network and its own battery;
 * it is active while the battery holds energy.
 */
public final class NetworkItemContext {
    private final Network network;
    private final EnergyStorage battery;

    public NetworkItemContext(Network network, EnergyStorage battery) {
        this.network = network;
        this.battery = battery;
    }

    public Optional<Network> resolveNetwork() {
        return Optional.ofNullable(network);
    }

    public boolean isActive() {
        return battery.getStored() > 0L;
    }

    public void drainEnergy(long amount) {
        battery.extract(amount, Action.EXECUTE);
    }
}
