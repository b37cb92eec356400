package appeng.api.stacks;

import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Applied Energistics 2's AEItemKey (outside code): an item as a storage key; keys of the same item are equal.
 */
public final class AEItemKey extends AEKey {
    private final Item item;

    private AEItemKey(Item item) {
        this.item = item;
    }

    public static AEItemKey of(Item item) {
        return new AEItemKey(item);
    }

    public ItemStack toStack(int count) {
        return new ItemStack(item, count);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEItemKey key && key.item == item;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(item);
    }
}
