package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

/**
 * Stand-in for Sophisticated Backpacks' BackpackWrapper (outside code): a backpack stack gets a
 * contents UUID the first time it is wrapped, and its items are kept under that UUID, so every
 * wrapper of the same stack sees the same inventory.
 */
public final class BackpackWrapper implements IBackpackWrapper {
    private static final Map<ItemStack, UUID> CONTENTS_IDS = new WeakHashMap<>();
    private static final Map<UUID, InventoryHandler> CONTENTS = new HashMap<>();
    private final UUID contentsUuid;

    private BackpackWrapper(UUID contentsUuid) {
        this.contentsUuid = contentsUuid;
    }

    public static IBackpackWrapper fromStack(ItemStack stack) {
        if (!(stack.getItem() instanceof BackpackItem backpack)) {
            return Noop.INSTANCE;
        }
        UUID uuid = CONTENTS_IDS.computeIfAbsent(stack, key -> UUID.randomUUID());
        CONTENTS.computeIfAbsent(uuid, key -> new InventoryHandler(backpack.getInventorySlots()));
        return new BackpackWrapper(uuid);
    }

    @Override
    public Optional<UUID> getContentsUuid() {
        return Optional.of(contentsUuid);
    }

    @Override
    public InventoryHandler getInventoryHandler() {
        return CONTENTS.get(contentsUuid);
    }

    /**
     * The stand-in never replaces a backpack's handler, so there is no refresh to tell of.
     */
    @Override
    public void registerOnInventoryHandlerRefreshListener(Runnable listener) {
    }

    @Override
    public void unregisterOnInventoryHandlerRefreshListener() {
    }
}
