package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * Stand-in for NeoForge's mod loading (host), the part that runs inside a game's class loader: sets
 * ModList to the mods the host was set up with, finds the class annotated @Mod with the id of
 * META-INF/neoforge.mods.toml in the mod's class folder (read with ASM, so no class is loaded to
 * look at it), and constructs it with a new mod bus and a ModContainer whose configs live in
 * GAMEDIR/config.
 */
public final class ModLoader {
    private ModLoader() {
    }

    public static ModContainer load(Path gameDir, String... otherModIds) {
        String modId = FMLLoader.modsToml().<List<Config>>get("mods").get(0).get("modId");
        Set<String> modIds = new HashSet<>(List.of(otherModIds));
        modIds.addAll(List.of("minecraft", "neoforge", modId));
        ModList.set(modIds);
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, modBus, gameDir.resolve("config"));
        try {
            Class.forName(findModClass(modId), true, ModLoader.class.getClassLoader())
                .getConstructor(IEventBus.class, ModContainer.class)
                .newInstance(modBus, container);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot construct mod " + modId, exception);
        }
        return container;
    }

    private static String findModClass(String modId) {
        try (Stream<Path> files = Files.walk(Path.of(ModLoader.class.getClassLoader().getResource(FMLLoader.MODS_TOML).toURI()).getParent().getParent())) {
            return files.filter(path -> path.toString().endsWith(".class"))
                .map(ModLoader::readClass)
                .filter(node -> node.visibleAnnotations != null && node.visibleAnnotations.stream()
                    .anyMatch(annotation -> annotation.desc.equals(Type.getDescriptor(Mod.class)) && annotation.values.equals(List.of("value", modId))))
                .map(node -> node.name.replace('/', '.'))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No class annotated @Mod(\"" + modId + "\")"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static ClassNode readClass(Path file) {
        ClassNode node = new ClassNode();
        try (InputStream in = Files.newInputStream(file)) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return node;
    }
}
