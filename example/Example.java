import com.mojang.authlib.GameProfile;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLLoader;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;

/**
 * The example does the host's part and no more: it starts the stand-in server with one player,
 * loads the mod through the loader stand-in (config in ./config), gives the player a backpack
 * holding 40 diamonds and a quest whose item task wants 64 diamonds, ticks until detection has
 * run, and prints the task's progress.
 */
public final class Example implements Runnable {
    public static void main(String[] args) throws ReflectiveOperationException {
        FMLLoader.launch(Example.class.getName());
    }

    @Override
    public void run() {
        MinecraftServer server = new MinecraftServer();
        ModLoader.load(Path.of("."), "ftbquests", "sophisticatedbackpacks");
        ServerPlayer player = new ServerPlayer(server, new GameProfile(UUID.randomUUID(), "Alex"));
        server.getPlayerList().placeNewPlayer(player);

        Item diamond = new Item();
        ItemStack backpack = new ItemStack(new BackpackItem(27), 1);
        BackpackWrapper.fromStack(backpack).getInventoryHandler().setStackInSlot(0, new ItemStack(diamond, 40));
        player.getInventory().items.set(0, backpack);
        Quest quest = new Quest();
        ItemTask task = new ItemTask(quest, diamond, 64L, false);
        TeamData team = new TeamData(server, List.of(quest), player);

        int ticks = 0;
        while (team.getProgress(task) == 0L && ticks < 200) {
            server.tickServer();
            ticks++;
        }
        System.out.printf("After %d ticks the task to collect 64 diamonds stands at %d/%d; the player's inventory holds only the backpack.%n",
            ticks, team.getProgress(task), task.getMaxProgress());
        server.stopServer();
    }
}
