package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import java.util.Optional;
import java.util.UUID;

import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

/**
 * Stand-in for Sophisticated Backpacks' IBackpackWrapper (outside code): a backpack stack's view of
 * its contents. Noop.INSTANCE stands for a stack that is no backpack.
 */
public interface IBackpackWrapper {
    Optional<UUID> getContentsUuid();

    InventoryHandler getInventoryHandler();

    void registerOnInventoryHandlerRefreshListener(Runnable listener);

    void unregisterOnInventoryHandlerRefreshListener();

    final class Noop implements IBackpackWrapper {
        public static final Noop INSTANCE = new Noop();

        private Noop() {
        }

        @Override
        public Optional<UUID> getContentsUuid() {
            return Optional.empty();
        }

        @Override
        public InventoryHandler getInventoryHandler() {
            return new InventoryHandler(0);
        }

        @Override
        public void registerOnInventoryHandlerRefreshListener(Runnable listener) {
        }

        @Override
        public void unregisterOnInventoryHandlerRefreshListener() {
        }
    }
}
