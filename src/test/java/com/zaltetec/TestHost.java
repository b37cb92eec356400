package com.zaltetec;

import com.mojang.authlib.GameProfile;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * The tests' one setup helper. As a JUnit extension it runs each test method inside a new game:
 * on a copy of the test class defined, and woven, by a new game class loader, so every test starts
 * with fresh statics. Inside, start() sets up the stand-in server and the mod as the loader does.
 */
public final class TestHost implements InvocationInterceptor {
    static MinecraftServer server;
    static ModContainer mod;
    static Path configFile;

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
                                    ExtensionContext extensionContext) throws Throwable {
        invocation.skip();
        Class<?> inGame = FMLLoader.newGameLoader().loadClass(context.getExecutable().getDeclaringClass().getName());
        Constructor<?> constructor = inGame.getDeclaredConstructor();
        Method test = inGame.getDeclaredMethod(context.getExecutable().getName());
        constructor.setAccessible(true);
        test.setAccessible(true);
        try {
            test.invoke(constructor.newInstance());
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }

    /**
     * Writes the config lines, starts the server, loads the mod with the other mods named loaded,
     * and returns the one player online.
     */
    static ServerPlayer start(String config, String... mods) {
        try {
            Path gameDir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "games")), "game");
            configFile = Files.createDirectories(gameDir.resolve("config")).resolve("zaltetec-common.toml");
            Files.writeString(configFile, config);
            server = new MinecraftServer();
            mod = ModLoader.load(gameDir, mods);
            return join("Alex");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server, new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    static void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tickServer();
        }
    }

    /**
     * Writes one value into the config file and has the loader reload it.
     */
    static void set(String key, Object value) {
        try {
            Files.writeString(configFile, Files.readString(configFile).replaceAll("(?m)^" + key + " = .*$", key + " = " + value));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        mod.reloadConfigs();
    }

    /**
     * A new quest of one item task for the member's team; a member with no team gets one.
     */
    static ItemTask task(Item item, long count, boolean consume, ServerPlayer member) {
        TeamData team = TeamData.get(member);
        if (team == null) {
            team = new TeamData(server, new ArrayList<>(), member);
        }
        Quest quest = new Quest();
        team.getQuests().add(quest);
        return new ItemTask(quest, item, count, consume);
    }

    static long progress(ItemTask task, ServerPlayer member) {
        return TeamData.get(member).getProgress(task);
    }
}
