package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

/**
 * Stand-in for FML's ModContainer (host): a loaded mod's id, its mod bus and its configs, kept in
 * the config folder as MODID-TYPE.toml.
 */
public final class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Path configDir;
    private final List<ModConfig> configs = new ArrayList<>();

    ModContainer(String modId, IEventBus eventBus, Path configDir) {
        this.modId = modId;
        this.eventBus = eventBus;
        this.configDir = configDir;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        String fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
        ModConfig config = new ModConfig(spec, configDir.resolve(fileName));
        configs.add(config);
        config.load();
        eventBus.post(new ModConfigEvent.Loading(config));
    }

    /**
     * Reads every config file again, as the host does when it sees a file change.
     */
    public void reloadConfigs() {
        for (ModConfig config : configs) {
            config.load();
            eventBus.post(new ModConfigEvent.Reloading(config));
        }
    }
}
