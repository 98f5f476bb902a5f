/*
 * Drives the spawner mod through a console-run server as a player would, checking the printed
 * chat, inventory and menu text by substring, so message wording and colour codes must match
 * exactly. One server boots once for the whole class and an op player joins before any test. Tests
 * pick the acting player with "as" and add or remove players with "join" and "leave", so all tests
 * share one world. Each test that changes shared state (an extra player, an open menu, the config
 * file) puts it back before it ends.
 */
package com.weldemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

/** The spawner commands and the config through the console, as a player would; the mods boot as the start command boots them. */
class WeldeMexJobsTest {
    /**
     * Shared by every test; set once in boot.
     */
    static ConsoleServer host;

    @BeforeAll
    static void boot() throws Exception {
        // A new temporary directory each run, so the mod's config file starts from its own
        // defaults.
        host = ConsoleServer.start(Files.createTempDirectory("run"));
        host.run("join Alice op");
    }

    /**
     * Joins the printed lines so that a single contains check can match across lines.
     */
    static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    void giveSpawnerGivesTheMobsSpawnerAndRefusesOthers() {
        host.run("as Alice");
        // With no target name, the spawner goes to the player who ran the command.
        assertTrue(text(host.run("/givespawner zombie")).contains("Spawner §eZombie §adonné à §fAlice"));
        String inv = text(host.run("inv"));
        assertTrue(inv.contains("minecraft:spawner x") && inv.contains("\"§6Spawner §eZombie\" | §7Mob: §fZombie"), inv);
        // An unknown target name is refused before the mob is checked.
        assertTrue(text(host.run("/givespawner creeper Bob")).contains("Joueur introuvable : §fBob"));
        // The refusal shows the namespaced id, so a short mob name is resolved to its minecraft:
        // form before it is checked against the list.
        assertTrue(text(host.run("/givespawner ender_dragon")).contains("Mob non autorisé : §fminecraft:ender_dragon"));
    }

    @Test
    void aFullInventoryDropsTheSpawner() {
        host.run("join Carl op");
        // Fills all 36 main inventory slots with full stone stacks, so the spawner cannot be added
        // and the "Inventaire plein" path runs.
        for (int i = 0; i < 36; i++) host.currentPlayer().getInventory().items.set(i, new ItemStack(Items.STONE, 64));
        assertTrue(text(host.run("/givespawner blaze")).contains("Inventaire plein"));
        host.run("leave Carl");
    }

    @Test
    void guiGivesACopyAndKeepsItsStack() {
        host.run("as Alice");
        host.run("/spawnergui");
        String menu = text(host.run("menu"));
        assertTrue(menu.contains("Choisir un Spawner") && menu.contains("0: minecraft:spawner x1 \"§6Spawner §eZombie\""), menu);
        int before = host.currentPlayer().getInventory().countItem(Items.SPAWNER);
        // A click on slot 0 goes to the packet handler and does not move the stack itself.
        assertTrue(text(host.run("click 0")).contains("ajouté à votre inventaire"));
        assertEquals(before + 1, host.currentPlayer().getInventory().countItem(Items.SPAWNER));
        // Slot 0 still shows its spawner after the click, so the player received a copy and the
        // menu stack stayed.
        assertTrue(text(host.run("menu")).contains("0: minecraft:spawner x1 \"§6Spawner §eZombie\""));
        host.run("close");
    }

    @Test
    void listReloadAndConfigGateTheCommands() throws Exception {
        host.run("as Alice");
        assertTrue(text(host.run("/spawnermobs")).contains("§fCave Spider §8(minecraft:cave_spider)"));
        host.run("join Dora");
        // A player who joined without op is refused, because the default admin level hides the
        // command from them.
        assertTrue(text(host.run("/spawnermobs")).contains("Unknown command"));
        Path config = host.server.getServerDirectory().resolve("config/weldemex.json");
        // Saved so that the finally block can restore the file whatever the assertions do.
        String original = Files.readString(config);
        try {
            // Level 0 opens the commands to all; an empty list refuses the GUI; bad delays are corrected.
            Files.writeString(config, "{\"adminLevel\": 0, \"allowedMobs\": [], \"spawnerSettings\": {\"minDelay\": -5, \"maxDelay\": -9}}");
            host.run("as Alice");
            // Reloaded by the op player, because the other player cannot run commands until the
            // new level is active.
            assertTrue(text(host.run("/spawnerreload")).contains("Configuration rechargée"));
            host.run("as Dora");
            assertTrue(text(host.run("/spawnergui")).contains("Aucun mob autorise"));
            assertTrue(text(host.run("/givespawner zombie")).contains("Mob non autorisé"));
            // " Minecraft:Zombie " still matches zombie below, so entries are trimmed and
            // lower-cased; with min 300 and max 100, the given spawner shows a 300-900 tick delay.
            Files.writeString(config, "{\"allowedMobs\": [\" Minecraft:Zombie \"], \"spawnerSettings\": {\"minDelay\": 300, \"maxDelay\": 100}}");
            host.run("/spawnerreload");
            host.run("/givespawner zombie");
            assertTrue(text(host.run("inv")).contains("§7Délai: §f300§7-§f900 ticks"));
        } finally {
            Files.writeString(config, original);
            // The reload puts the default config back into effect for the tests that follow.
            host.run("/spawnerreload");
            host.run("leave Dora");
        }
    }
}
