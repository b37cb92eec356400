/*
 * Storage and power live in fields of the host, so each host starts fresh; the AE2 portable cell
 * keeps both on its item stack.
 */
package appeng.helpers;

import appeng.api.config.Actionable;
import appeng.api.implementations.menuobjects.IPortableTerminal;
import appeng.api.implementations.menuobjects.ItemMenuHost;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.storage.MEStorage;
import appeng.menu.locator.ItemMenuHostLocator;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Stand-in for Applied Energistics 2's portable cell host (outside code): a terminal item with its own storage and battery and no
 * grid.
 */
public final class PortableTerminalMenuHost extends ItemMenuHost<Item> implements IPortableTerminal, IEnergySource {
    private final MEStorage storage = new MEStorage();
    private double power;

    public PortableTerminalMenuHost(Player player, ItemMenuHostLocator locator, double power) {
        super(player, locator);
        this.power = power;
    }

    @Override
    public MEStorage getInventory() {
        return storage;
    }

    @Override
    public double extractAEPower(double amount, Actionable mode) {
        double extracted = Math.min(amount, power);
        if (mode == Actionable.MODULATE) {
            power -= extracted;
        }
        return extracted;
    }
}
