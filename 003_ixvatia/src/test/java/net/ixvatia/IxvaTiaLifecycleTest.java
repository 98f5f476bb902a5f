/*
 * Boots a new server on a directory that holds one crate file with one linked position, and checks
 * the whole lifecycle. Starting writes the default key and rarity files and raises one hologram
 * over that position. Stopping removes the hologram and saves the crate file again, adding default
 * fields and keeping the link.
 */
package net.ixvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

/** The start loads the config and raises holograms over linked crates; the stop saves and removes them. */
class IxvaTiaLifecycleTest {

    @Test
    void startLoadsAndRaisesHologramsStopSavesAndRemovesThem() throws Exception {
        Path run = Files.createTempDirectory("ixvatia");
        Path crates = Files.createDirectories(run.resolve("config/ixvatia/crates"));
        // A linked position is written dimension:x:y:z; its hologram carries the tag
        // ec_pos_4_64_-2.
        Files.writeString(crates.resolve("gold.json"), "{\"displayName\": \"§eGold\", \"nameColor\": \"§c\", \"linkedPositions\": [\"minecraft:overworld:4:64:-2\"]}");
        ConsoleServer host = ConsoleServer.start(run);
        for (String file : List.of("keys/wooden_key.json", "rarities.json")) assertTrue(Files.exists(run.resolve("config/ixvatia/" + file)), file);
        // The hologram text is the name colour followed by the name, with the name's own leading
        // colour code gone.
        assertEquals(List.of("ec_pos_4_64_-2 {\"text\":\"§cGold\"}"), CratesTest.holograms(host));
        host.stop();
        assertTrue(CratesTest.holograms(host).isEmpty());
        String saved = Files.readString(crates.resolve("gold.json"));
        // rainbowName was not in the written file, so its presence shows that stopping saved the
        // loaded crate with its defaults.
        assertTrue(saved.contains("\"rainbowName\": false") && saved.contains("minecraft:overworld:4:64:-2"), saved);
    }
}
