/*
 * Boots one console server over a temporary run folder that already holds a returning player's
 * save and an alliances file, then drives joins, teleports, deaths and spawns through console
 * lines. The checks cover registries, generated config files, command roots and the research
 * packets. They then cover the first-join welcome and mining-world spawn, personal respawn points,
 * and a merchant that soldiers do not target while they do target a zombie. All tests share the
 * one server and the players it already holds.
 */
package com.belletra.civilisation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belletra.civilisation.network.CivilisationNetwork.ResearchAdminSyncPayload;
import com.belletra.civilisation.network.CivilisationNetwork.ResearchStartPayload;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Console;
import standin.ConsoleServer;

/** The start, the login and the merchant through the console, then the branches they rest on. */
class StartJobsTest extends CivilisationTest {
    /**
     * Temporary run folder; the registry test reads the generated config files from it.
     */
    static Path dir;
    /**
     * Console output of the admin's first join, kept from boot because the welcome it holds is
     * checked later.
     */
    static String adminJoin;

    @BeforeAll
    static void boot() throws Exception {
        // The player save is named by the name-based UUID of that player, under world/playerdata,
        // so the server loads it on that player's first join here.
        dir = Files.createTempDirectory("run");
        // Dora played before: her saved respawn point is in a level that does not exist.
        Path dora = Files.createDirectories(dir.resolve("world/playerdata"))
                .resolve(UUID.nameUUIDFromBytes("OfflinePlayer:Dora".getBytes(StandardCharsets.UTF_8)) + ".dat");
        // The save puts the player in the overworld but points its respawn at a level the server
        // does not have, with coordinates 1, 2, 3 that a later test reads back.
        Files.writeString(dora, "{Pos:[0.5d,64.0d,0.5d],Dimension:\"minecraft:overworld\",RespawnDimension:\"civilisation:nulle_part\",RespawnX:1,RespawnY:2,RespawnZ:3}");
        // The alliances file is there before the main sync file is made.
        Files.writeString(Files.createDirectories(dir.resolve("config/civilisation")).resolve("alliances-sync.json"),
                "[{\"ownerTeam\": \"Rouge\", \"targetPlayer\": \"Erin\", \"permission\": \"passage\"}]");
        host = ConsoleServer.start(dir);
        adminJoin = run("join Admin op", "where");
    }

    static LivingEntity spawned(String out) {
        // Pulls the entity id from the spawn command's echo: for output such as spawned
        // Foo['Bar'/42], group 1 is 42, and that id is looked up in the current player's level.
        Matcher id = Pattern.compile("spawned \\w+\\['\\w+'/(\\d+)]").matcher(out);
        assertTrue(id.find(), out);
        return (LivingEntity) host.currentPlayer().level().getEntity(Integer.parseInt(id.group(1)));
    }

    @Test
    void registriesAttributesPayloadsCommandsAndConfigFiles() throws Exception {
        // Both mod mobs need a default attribute supplier and a spawn egg item in the civilisation
        // namespace.
        for (String id : new String[]{"merchant", "soldier"}) {
            assertNotNull(DefaultAttributes.getSupplier(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("civilisation", id))));
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("civilisation", id + "_spawn_egg")), id);
        }
        for (String id : new String[]{"soldier_menu", "recruit_menu", "reserve_menu", "config_menu"}) {
            assertTrue(BuiltInRegistries.MENU.containsKey(ResourceLocation.fromNamespaceAndPath("civilisation", id)), id);
        }
        // These files must exist once the server has started; the alliances file written before
        // start is checked next to be kept with its content.
        for (String file : new String[]{"civilisation/capture-sync.json", "civilisation/alliances-sync.json", "civilisation/resources.json",
                "civilisation/resource-upgrades.json", "civilisation_research.json", "civilisation_upgrades.json", "quests.json"}) {
            assertTrue(Files.isRegularFile(dir.resolve("config").resolve(file)), file);
        }
        assertTrue(Files.readString(dir.resolve("config/civilisation/alliances-sync.json")).contains("\"targetPlayer\": \"Erin\""));
        // Each command must be a root node of the server's dispatcher.
        for (String command : new String[]{"spawn", "setspawnminage", "eco", "quest", "give"}) {
            assertNotNull(host.server.getCommands().getDispatcher().getRoot().getChild(command), command);
        }
        assertTrue(run("sidebar").contains("[sidebar] §6§lWar of Contry"));
        // Both directions of the research payloads are registered: the server answers the start, the sync to a player is encoded.
        run("join Eve", "as Admin");
        // Draining first empties messages left by the joins, so only the payload's answer is
        // compared.
        Console.drain();
        // The current player is the admin, who is in no team, so the start is refused with that
        // message; the sync sent to the other player adds nothing to the drained output.
        PacketDistributor.sendToServer(new ResearchStartPayload("forge"));
        PacketDistributor.sendToPlayer(host.server.getPlayerList().getPlayerByName("Eve"), new ResearchAdminSyncPayload("[]"));
        assertEquals("[[Admin] §cTu n'es dans aucune équipe.]", Console.drain().toString());
    }

    @Test
    void firstJoinWelcomesOnceAtTheMiningSpawnAndRespawnGoesThere() {
        // Before any /setspawnminage the mining world's own spawn is used.
        assertTrue(adminJoin.contains("[Admin] §6Bienvenue ! Tu as été téléporté au spawn.\n[host] Admin at 0, 64, 0 in mondeminage:mondeminage"), adminJoin);
        // Sets the mining spawn at 10 70 10 for every join after this one.
        run("as Admin", "tp 10 70 10 mondeminage:mondeminage", "/setspawnminage");
        String first = run("join Alice", "where", "sidebar");
        assertTrue(first.contains("[Alice] §6Bienvenue ! Tu as été téléporté au spawn.") && first.contains("Alice at 10, 70, 10 in mondeminage:mondeminage")
                && first.contains("[sidebar] §fAlice : §e0 Unios"), first);
        // Leaving from the overworld and rejoining keeps that position and prints no second
        // welcome or new sidebar line.
        String again = run("tp 0 64 0 minecraft:overworld", "leave Alice", "sidebar", "join Alice", "where");
        assertFalse(again.contains("Bienvenue") || again.contains("§fAlice : "), again);
        assertTrue(again.contains("Alice at 0, 64, 0 in minecraft:overworld"), again);
        // Death without a personal respawn point sends the player back to the mining spawn.
        assertTrue(run("die", "respawn", "where").contains("Alice at 10, 70, 10 in mondeminage:mondeminage"));
        assertFalse(run("leave Alice", "join Alice").contains("Bienvenue"));
    }

    @Test
    void aPersonalRespawnPointWinsAtLoginAndRespawn() {
        run("join Bob");
        // Sets a personal overworld respawn point directly on the player, with no bed involved.
        host.currentPlayer().setRespawnPosition(Level.OVERWORLD, new BlockPos(100, 65, 100), 0, true, false);
        String login = run("tp 0 64 0 minecraft:overworld", "leave Bob", "join Bob", "where");
        // The login itself moves the player to the personal point, and a returning player gets no
        // welcome.
        assertTrue(login.contains("Bob at 100, 65, 100 in minecraft:overworld") && !login.contains("Bienvenue"), login);
        assertTrue(run("tp 0 64 0", "die", "respawn", "where").contains("Bob at 100, 65, 100 in minecraft:overworld"));
        // A point in a level that is not there is passed over: Dora's first join still welcomes her.
        String dora = run("join Dora", "where");
        assertTrue(dora.contains("[Dora] §6Bienvenue !") && dora.contains("in mondeminage:mondeminage"), dora);
        // The unusable respawn point is not erased: the player keeps its saved coordinates.
        assertEquals(new BlockPos(1, 2, 3), host.currentPlayer().getRespawnPosition());
    }

    @Test
    void merchantSpawnsWithItsAttributesAndSoldiersLeaveItAlone() {
        run("as Admin", "tp 500 64 500 minecraft:overworld");
        // The merchant is spawned two blocks from the admin, with no damage taken, so health
        // equals max health.
        LivingEntity merchant = spawned(run("spawn civilisation:merchant 500 64 502"));
        assertEquals(20.0, merchant.getMaxHealth());
        assertEquals(20.0, merchant.getHealth());
        assertEquals(0.25, merchant.getAttributeValue(Attributes.MOVEMENT_SPEED));
        Mob soldier = (Mob) spawned(run("spawn civilisation:soldier 502 64 502"));
        // Forty ticks give the soldier time to pick a target; with only the merchant near it, none
        // is chosen.
        run("tick 40");
        assertNull(soldier.getTarget());
        LivingEntity zombie = spawned(run("spawn minecraft:zombie 504 64 502"));
        run("tick 40");
        // The zombie is taken as the target within the next forty ticks.
        assertSame(zombie, soldier.getTarget());
    }
}
