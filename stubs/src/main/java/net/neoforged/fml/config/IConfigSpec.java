package net.neoforged.fml.config;

import java.nio.file.Path;

/**
 * Stand-in for FML's IConfigSpec (host): a config layout that can load itself from a file.
 */
public interface IConfigSpec {
    /**
     * Reads the file into the spec's values, writing it back when it is missing or a value had to
     * be corrected.
     */
    void load(Path file);
}
