package appeng.me;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IStorageService;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

/**
 * Stand-in for Applied Energistics 2's grid (outside code): an ME network holding one storage and a store of power, with nodes that
 * can be switched off.
 */
public final class Grid implements IGrid, IStorageService {
    private final MEStorage storage = new MEStorage();
    private double power;

    public Grid(double power) {
        this.power = power;
    }

    @Override
    public IEnergySource getEnergyService() {
        return (amount, mode) -> {
            double extracted = Math.min(amount, power);
            if (mode == Actionable.MODULATE) {
                power -= extracted;
            }
            return extracted;
        };
    }

    @Override
    public IStorageService getStorageService() {
        return this;
    }

    @Override
    public MEStorage getInventory() {
        return storage;
    }

    /**
     * Counted afresh on each call, so it shows every change at once; AE2 refreshes its cached
     * inventory once per tick.
     */
    @Override
    public KeyCounter getCachedInventory() {
        return storage.getAvailableStacks();
    }

    public Node createNode() {
        return new Node();
    }

    public final class Node implements IGridNode {
        private boolean active = true;

        @Override
        public IGrid getGrid() {
            return Grid.this;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }
}
