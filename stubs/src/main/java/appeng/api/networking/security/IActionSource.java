package appeng.api.networking.security;

import net.minecraft.world.entity.player.Player;

/**
 * Stand-in for Applied Energistics 2's IActionSource (outside code): who an insert or extract is for.
 */
public interface IActionSource {
    static IActionSource ofPlayer(Player player) {
        return new PlayerSource(player);
    }

    record PlayerSource(Player player) implements IActionSource {
    }
}
