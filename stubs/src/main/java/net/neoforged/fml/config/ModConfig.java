package net.neoforged.fml.config;

import java.nio.file.Path;

/**
 * Stand-in for FML's ModConfig (host): one registered config of a mod and the file it lives in.
 */
public final class ModConfig {
    private final IConfigSpec spec;
    private final Path file;

    public ModConfig(IConfigSpec spec, Path file) {
        this.spec = spec;
        this.file = file;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public void load() {
        spec.load(file);
    }

    public enum Type {
        COMMON
    }
}
