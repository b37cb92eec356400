/*
 * Checks that the static Config fields follow the TOML file written by TestHost.start, both on
 * loading and after reloadConfigs. It also checks that loading writes corrected values and
 * defaults for missing keys back into the file.
 */
package com.zaltetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(TestHost.class)
class ConfigTest {
    @Test
    void valuesFollowTheFileOnLoadingAndReload() throws IOException {
        TestHost.start("enable_refined_storage = false\nmax_slots_per_player_per_tick = 0\n");
        assertFalse(Config.enableRefinedStorage);
        // 0 is outside the accepted range for this key, so loading replaces it with the default 32
        // and writes that back.
        assertEquals(32, Config.maxSlotsPerPlayerPerTick, "out of range: corrected to the default");
        assertEquals(0, Config.nestedBackpackDepth);
        String written = Files.readString(TestHost.configFile);
        assertTrue(written.contains("max_slots_per_player_per_tick = 32"), written);
        assertTrue(written.contains("nested_backpack_depth = 0"), "a missing key is written with its default");

        // Editing the written file and calling reloadConfigs must update the fields without
        // restarting the game.
        Files.writeString(TestHost.configFile, written.replace("nested_backpack_depth = 0", "nested_backpack_depth = 2")
            .replace("enable_refined_storage = false", "enable_refined_storage = true"));
        TestHost.mod.reloadConfigs();
        assertEquals(2, Config.nestedBackpackDepth);
        assertTrue(Config.enableRefinedStorage);
    }
}
