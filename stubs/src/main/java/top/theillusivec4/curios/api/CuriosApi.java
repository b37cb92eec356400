/*
 * Each player gets eight fixed slots here, while Curios sizes them by its slot types.
 */
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Stand-in for Curios' CuriosApi (outside code): each player has one row of curio slots.
 */
public final class CuriosApi {
    private static final int SLOTS = 8;
    private static final Map<Player, ItemStackHandler> EQUIPPED = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(Player player) {
        ItemStackHandler curios = EQUIPPED.computeIfAbsent(player, key -> new ItemStackHandler(SLOTS));
        return Optional.of(() -> curios);
    }
}
