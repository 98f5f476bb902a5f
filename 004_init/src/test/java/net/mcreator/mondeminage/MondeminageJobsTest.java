/*
 * Boots a server in a new temporary directory and, as an op player, checks that the mod's item can
 * be given, its portal block placed, and its dimension both exists and can be teleported into.
 */
package net.mcreator.mondeminage;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

/** The mod registers its block and item; its dimension exists on the server. */
class MondeminageJobsTest {
    @Test
    void blockItemAndDimensionAreThere() throws Exception {
        ConsoleServer host = ConsoleServer.start(Files.createTempDirectory("run"));
        host.run("join Alice op");
        host.run("give mondeminage:mondeminage");
        assertTrue(String.join("\n", host.run("inv")).contains("0: mondeminage:mondeminage x1"));
        assertTrue(String.join("\n", host.run("place 0 64 0 mondeminage:mondeminage_portal")).contains("placed mondeminage:mondeminage_portal"));
        // The dimension key's id is the same as the item's; the level must exist before the
        // teleport below.
        assertNotNull(host.server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("mondeminage:mondeminage"))));
        assertTrue(String.join("\n", host.run("tp 0 80 0 mondeminage:mondeminage")).contains("in mondeminage:mondeminage"));
    }
}
