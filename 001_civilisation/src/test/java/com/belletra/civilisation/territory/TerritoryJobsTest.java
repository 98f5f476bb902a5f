/*
 * Runs territory features in a fixed order against one server whose state carries over from one
 * test to the next: research completion and production payout, the player and admin menus, zone
 * and team administration, capture at a tower, the penalties for foreign teams, alliances, the
 * sync reload, and the failure on a malformed file. Before start, boot writes a research file and
 * a capture-sync file that sets up team Rouge and zone 7. Later tests depend on earlier ones, such
 * as the zone "mine" made in test 3 and Bob rejoining Bleu. The sync path is kept so later tests
 * can read what the server saved and rewrite it before a reload.
 */
package com.belletra.civilisation.territory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belletra.civilisation.CivilisationTest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.ConsoleServer;

/** Territory and the sync reload through the console. Capture runs on the wall clock: a research "eclair" makes it take ~0.1 s. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TerritoryJobsTest extends CivilisationTest {
    /**
     * Dimension id used both as the zone's dimension in the sync file and as the teleport target
     * for the mine zone.
     */
    static final String MINE = "mondeminage:mondeminage";
    static Path sync;

    @BeforeAll
    static void boot() throws Exception {
        Path run = Files.createTempDirectory("run");
        Files.createDirectories(run.resolve("config/civilisation"));
        // Written before the server starts so the research entry exists when team Rouge's active
        // research is read.
        Files.writeString(run.resolve("config/civilisation_research.json"), "{\"entries\": [{\"id\": \"eclair\", \"displayName\": \"Eclair\","
                + " \"effectType\": \"CAPTURE_SPEED\", \"effectValue\": 1000}]}");
        // Team Rouge (Alice, Carl) ends its research and owns zone 7 (10 iron ingots and 9 Unios a cycle) when the server starts.
        sync = run.resolve("config/civilisation/capture-sync.json");
        // Zone 7 is given only minX, maxX, maxY and maxZ; the team's research end time of 1 means
        // the first pass reports it finished, as test 1 checks.
        Files.writeString(sync, "{\"territory_state\": {\"zones\": [{\"id\": \"7\", \"name\": \"Ferme\", \"type\": \"plaine\", \"ownerTeam\": \"Rouge\","
                + " \"dimension\": \"" + MINE + "\", \"minX\": 100, \"maxX\": 110, \"maxY\": 100, \"maxZ\": 10, \"baseProductionUnios\": 9,"
                + " \"productions\": [{\"itemId\": \"iron_ingot\", \"qty\": 10}]}],"
                + " \"teams\": {\"rouge\": {\"name\": \"Rouge\", \"leader\": \"Alice\", \"members\": [\"alice\", \"carl\"], \"activeResearchId\": \"eclair\", \"activeResearchEndsAt\": 1}}}}");
        host = ConsoleServer.start(run);
        host.run("join Carl");
        host.run("join Bob");
        // Alice joins last with op, so she is the current player when test 1 starts.
        host.run("join Alice op");
    }

    @Test
    @Order(1)
    void firstPassEndsTheResearchAndSplitsTheProductionAmongOnlineMembers() {
        // Zone 7 yields 10 ingots and 9 Unios, split between the two online members: 10 / 2 = 5
        // ingots and 9 / 2 = 4 Unios each, with the leftover Unios dropped. Bob is not a member
        // and gets nothing.
        String out = run("tick");
        assertTrue(out.contains("[Alice] §b§l🔬 Recherche terminée: §fEclair §b!") && out.contains("[Carl] §b§l🔬 Recherche terminée"), out);
        assertTrue(out.contains("[Alice] §6+§e4 Unios §7(production de zone)") && out.contains("[Carl] §6+§e4 Unios"), out);
        assertFalse(out.contains("[Bob]"), out);
        assertTrue(run("inv").contains("minecraft:iron_ingot x5"));
        host.run("as Carl");
        assertTrue(run("inv").contains("minecraft:iron_ingot x5"));
    }

    @Test
    @Order(2)
    void playerAndAdminGuisOpen() {
        host.run("as Alice");
        host.run("/territoire");
        String menu = run("menu");
        assertTrue(menu.contains("Civilisation - Joueur") && menu.contains("Zones contrôlées") && menu.contains("§7Equipe: §fRouge"), menu);
        host.run("click 10");
        // Slot 10 of the player menu lists the controlled zones, showing zone 7 with its single
        // production item.
        assertTrue(run("menu").contains("§fFerme §7[7]\" | §7Type: §fplaine | §7Resources: §f1 item(s) | §7Owner: §fRouge"));
        host.run("/territoire admin");
        assertTrue(run("menu").contains("Civilisation - Admin"));
        host.run("close");
        host.run("as Bob");
        // Bob is not an operator, so the admin subcommand is not available to him.
        assertTrue(run("/territoire admin").contains("Unknown or incomplete command"));
    }

    @Test
    @Order(3)
    void opCreatesAZoneWithATowerAndTeams() throws Exception {
        host.run("as Alice");
        // Creating a zone before pos1 and pos2 are set is refused.
        assertTrue(run("/territoire admin zone creer mine mine iron_ingot Mine de fer").contains("Définis d'abord pos1 et pos2"));
        // Both corners and the tower of zone "mine" lie in the MINE dimension.
        host.run("tp 0 60 0 " + MINE);
        host.run("/territoire admin pos1");
        host.run("tp 20 80 20");
        host.run("/territoire admin pos2");
        assertTrue(run("/territoire admin zone creer mine mine iron_ingot Mine de fer").contains("Zone créée"));
        assertTrue(run("/territoire admin zone tour autre").contains("Zone introuvable"));
        host.run("tp 10 64 10");
        // This tower spot at 10 64 10 is also where Alice's respawn point is set in test 4.
        assertTrue(run("/territoire admin zone tour mine").contains("Tour placée ici"));
        assertTrue(run("/territoire admin zone config mine mine gold_ingot").contains("Zone configurée"));
        assertTrue(run("/territoire admin equipe creer Bleu Bob").contains("Equipe créée"));
        // "bleu" clashes with the existing "Bleu", so team names are matched without regard to
        // case.
        assertTrue(run("/territoire admin equipe creer bleu Eve").contains("existe déjà"));
        assertTrue(run("/territoire admin equipe rejoindre Bleu Dan").contains("ajouté"));
        assertTrue(run("/territoire admin equipe rejoindre Vert Dan").contains("Equipe introuvable"));
        host.run("/territoire admin");
        host.run("click 12");
        assertTrue(run("menu").contains("§fBleu\" | §7Leader: §fBob | §7Membres: §f2"));
        assertTrue(run("/territoire admin equipe quitter Dan").contains("Joueur retiré"));
        assertTrue(run("/territoire admin equipe quitter Dan").contains("dans aucune équipe"));
        // After the removal the saved sync file no longer contains "dan", which shows that team
        // changes are written out.
        assertFalse(Files.readString(sync).contains("\"dan\""));
        host.run("/territoire admin");
        host.run("click 12");
        assertTrue(run("menu").contains("§fBleu\" | §7Leader: §fBob | §7Membres: §f1"));
        host.run("close");
        // A leader who leaves no longer counts for the team.
        host.run("/territoire admin equipe quitter Bob");
        host.run("as Bob");
        host.run("/territoire");
        assertTrue(run("menu").contains("§7Equipe: §fAucune"));
        host.run("close");
        host.run("as Alice");
        // Bob goes back into Bleu because tests 5 and 6 need him as a foreign team member.
        host.run("/territoire admin equipe rejoindre Bleu Bob");
    }

    @Test
    @Order(4)
    void standingAtTheTowerCapturesTheZoneAndRespawnDropsTheCapture() {
        host.run("as Alice");
        // With capture turned off (right click in the admin zone list), the tower captures nothing.
        host.run("/territoire admin");
        // A right click on the zone entry turns capture off for it; the second "click 2 1" below
        // turns it back on.
        host.run("click 10");
        host.run("click 2 1");
        // The first pass starts a capture and the second would complete it, but with capture off
        // it reports nothing.
        pass();
        assertFalse(pass().contains("Zone capturée"));
        host.run("click 2 1");
        host.run("close");
        // Respawning at the tower puts Alice back inside the zone after she dies.
        host.currentPlayer().setRespawnPosition(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(MINE)), new BlockPos(10, 64, 10), 0, true, false);
        pass();
        // Waiting longer than the roughly 0.1 s capture time shows that dying, not the clock, is
        // what stops the capture.
        host.run("wait 0.25");
        host.run("die");
        host.run("respawn");
        assertFalse(run("tick").contains("Zone capturée"));
        // After the respawn, a fresh pass captures the zone for Rouge.
        assertTrue(pass().contains("[Alice] Zone capturée: Mine de fer par Rouge"));
        // The owner team at its own tower captures it no more.
        pass();
        assertFalse(pass().contains("Zone capturée"));
        host.run("/territoire");
        host.run("click 10");
        // Ownership moved to Rouge, and the earlier config kept type "mine" with one resource
        // item.
        assertTrue(run("menu").contains("§fMine de fer §7[mine]\" | §7Type: §fmine | §7Resources: §f1 item(s) | §7Owner: §fRouge"));
        host.run("close");
    }

    @Test
    @Order(5)
    void aForeignTeamInAnOwnedZoneIsPoisonedAndSlowed() {
        host.run("as Bob");
        // Bob's team Bleu is foreign to Rouge, which owns the mine zone, so standing inside it
        // applies poison and slowness.
        host.run("tp 15 64 15 " + MINE);
        pass();
        assertTrue(host.currentPlayer().hasEffect(MobEffects.POISON) && host.currentPlayer().hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        host.run("as Alice");
        // Alice belongs to the owner team and is not poisoned.
        assertFalse(host.currentPlayer().hasEffect(MobEffects.POISON));
    }

    @Test
    @Order(6)
    void anAllianceInviteIsAccepted() {
        host.run("as Alice");
        // Rouge has no pending invitation yet, so accepting fails.
        assertTrue(run("/territoire admin alliance accepter Rouge").contains("Aucune invitation"));
        host.run("as Bob");
        host.run("/territoire");
        // From the alliance page, Bob's two clicks send Rouge a "passage" invitation, which
        // Alice's page then shows as received.
        host.run("click 32");
        host.run("click 1");
        host.run("close");
        host.run("as Alice");
        host.run("/territoire");
        host.run("click 32");
        assertTrue(run("menu").contains("§fBleu\" | §7Statut actuel: §faucun | §7Statut choisi: §fpassage | §aInvitation reçue (passage)"));
        assertTrue(run("/territoire admin alliance accepter Rouge").contains("Alliance acceptée"));
        host.run("/territoire");
        host.run("click 32");
        assertTrue(run("menu").contains("§fBleu\" | §7Statut actuel: §fpassage"));
        host.run("close");
    }

    @Test
    @Order(7)
    void reloadImportsTheCaptureSyncTeamsAndOwners() throws Exception {
        JsonObject root = JsonParser.parseString(Files.readString(sync)).getAsJsonObject();
        // New top-level teams, players and zones arrays are added next to the existing
        // territory_state: team Vert led by Bob, Carl moved into Vert, and zone 7 (numeric id
        // here) given to Vert.
        root.add("teams", JsonParser.parseString("[{\"id\": 1, \"name\": \"Vert\", \"leader_mc_name\": \"Bob\"}]"));
        root.add("players", JsonParser.parseString("[{\"name\": \"Carl\", \"team\": \"Vert\"}]"));
        root.add("zones", JsonParser.parseString("[{\"id\": 7, \"name\": \"Ferme\", \"teamOwner\": \"Vert\"}]"));
        Files.writeString(sync, root.toString());
        host.run("as Alice");
        assertTrue(run("/civilisationreload").contains("Synchronisation capture + territoire rechargee"));
        host.run("as Carl");
        host.run("/territoire");
        assertTrue(run("menu").contains("§7Equipe: §fVert"));
        host.run("click 10");
        String zones = run("menu");
        // Zone 7 now shows owner Vert, and the mine zone made in test 3 is still listed.
        assertTrue(zones.contains("[7]\" | §7Type: §fplaine | §7Resources: §f1 item(s) | §7Owner: §fVert") && zones.contains("[mine]"), zones);
        host.run("as Alice");
        host.run("/territoire");
        // Alice, who is not in the imported players list, ends with no team after the reload.
        assertTrue(run("menu").contains("§7Equipe: §fAucune"));
    }

    @Test
    @Order(8)
    void aMalformedStoredStateStopsTheLoadAndStaysAsItWas() throws Exception {
        // minX holds a non-numeric string, so parsing the stored zone fails.
        String bad = "{\"territory_state\": {\"zones\": [{\"id\": \"7\", \"minX\": \"abc\"}], \"teams\": {\"vert\": {\"name\": \"Vert\"}}}}";
        Files.writeString(sync, bad);
        // Building a TerritoryManager reads the sync file and rejects the bad state with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, TerritoryManager::new);
        // The failed load leaves the file byte for byte as written.
        assertEquals(bad, Files.readString(sync));
    }
}
