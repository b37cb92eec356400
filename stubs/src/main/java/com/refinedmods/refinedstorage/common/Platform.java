package com.refinedmods.refinedstorage.common;

/**
 * Stand-in for Refined Storage's Platform (outside code): only the config's energy that one extraction through a wireless or
 * portable grid uses.
 */
public final class Platform {
    public static final Platform INSTANCE = new Platform();
    private final Config config = new Config();

    private Platform() {
    }

    public Config getConfig() {
        return config;
    }

    public static final class Config {
        private final GridEntry wirelessGrid = new GridEntry(5L);
        private final GridEntry portableGrid = new GridEntry(5L);

        public GridEntry getWirelessGrid() {
            return wirelessGrid;
        }

        public GridEntry getPortableGrid() {
            return portableGrid;
        }
    }

    public record GridEntry(long getExtractEnergyUsage) {
    }
}
