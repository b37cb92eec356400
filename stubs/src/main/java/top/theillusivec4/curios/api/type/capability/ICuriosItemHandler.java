package top.theillusivec4.curios.api.type.capability;

import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Stand-in for Curios' ICuriosItemHandler (outside code): an entity's curio slots.
 */
public interface ICuriosItemHandler {
    ItemStackHandler getEquippedCurios();
}
