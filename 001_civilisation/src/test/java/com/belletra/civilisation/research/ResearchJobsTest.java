/*
 * Tests the research feature through chest menus, client screens and network payloads on one
 * server booted from a written catalogue and team file. Tests run in a fixed order and share
 * state: Alice's Unios and the Rouge team's done and running research carry forward, so Fonderie
 * can start in the second test only because Forge finished in the first. Checks read console
 * output and screens, and also the live research data, the catalogue file and player effects. The
 * last test covers Bleu's zone effects and how explosions behave inside and outside that zone.
 */
package com.belletra.civilisation.research;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belletra.civilisation.CivilisationTest;
import com.belletra.civilisation.CivilisationMod;
import com.belletra.civilisation.network.CivilisationNetwork;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Console;
import standin.ConsoleServer;

/** The research chest GUIs and screens through the console; team Bleu (Bob) has the four effect researches done and owns zone z. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ResearchJobsTest extends CivilisationTest {
    /**
     * Path of the catalogue, kept to compare the file before and after the admin saves.
     */
    static Path catalogue;

    @BeforeAll
    static void boot() throws Exception {
        Path run = Files.createTempDirectory("run");
        Files.createDirectories(run.resolve("config/civilisation"));
        catalogue = run.resolve("config/civilisation_research.json");
        // prod_root is free and instant; prod_1 lasts 1000 ms and costs 100 Unios plus 2 iron
        // ingots after prod_root; prod_2 costs 30 after prod_1. The four effect entries are the
        // ones Bleu has done.
        Files.writeString(catalogue, "{\"entries\": [{\"id\": \"prod_root\", \"displayName\": \"Base\", \"branch\": \"prod\", \"durationMs\": 0, \"costUnios\": 0},"
                + " {\"id\": \"prod_1\", \"displayName\": \"Forge\", \"branch\": \"prod\", \"durationMs\": 1000, \"costUnios\": 100, \"prerequisites\": [\"prod_root\"],"
                + " \"costItems\": [{\"itemId\": \"minecraft:iron_ingot\", \"count\": 2}]},"
                + " {\"id\": \"prod_2\", \"displayName\": \"Fonderie\", \"branch\": \"prod\", \"costUnios\": 30, \"prerequisites\": [\"prod_1\"]},"
                + " {\"id\": \"regen\", \"branch\": \"boost\", \"effectType\": \"ALLY_REGEN\", \"effectValue\": 1},"
                + " {\"id\": \"vite\", \"branch\": \"boost\", \"effectType\": \"ALLY_SPEED\", \"effectValue\": 2},"
                + " {\"id\": \"arme\", \"branch\": \"def\", \"effectType\": \"DEFENSE_DAMAGE\", \"effectValue\": 1},"
                + " {\"id\": \"fort\", \"branch\": \"def\", \"effectType\": \"FORTIFY_BONUS\", \"effectValue\": 1}]}");
        // Zone z spans x 100 to 110 with maxY 100 and maxZ 10 and belongs to Bleu; Rouge holds
        // Alice and Carl, Bleu only Bob.
        Files.writeString(run.resolve("config/civilisation/capture-sync.json"), "{\"territory_state\": {\"zones\": [{\"id\": \"z\", \"name\": \"Z\","
                + " \"ownerTeam\": \"Bleu\", \"dimension\": \"minecraft:overworld\", \"minX\": 100, \"maxX\": 110, \"maxY\": 100, \"maxZ\": 10}],"
                + " \"teams\": {\"rouge\": {\"name\": \"Rouge\", \"leader\": \"Alice\", \"members\": [\"alice\", \"carl\"]},"
                + " \"bleu\": {\"name\": \"Bleu\", \"leader\": \"Bob\", \"members\": [\"bob\"], \"researchDone\": [\"regen\", \"vite\", \"arme\", \"fort\"]}}}}");
        host = ConsoleServer.start(run);
        host.run("join Bob");
        host.run("join Carl");
        // Alice joins last, as operator; the first tests act as her, as the [Alice] prefixes in
        // their outputs show.
        host.run("join Alice op");
    }

    static ResearchData data() {
        // Reads the live research data, so assertions see the changes that menus and payloads made
        // on the server.
        return CivilisationMod.getTerritoryManager().researchData;
    }

    @Test
    @Order(1)
    void chestStartTakesUniosAndItemsAndCompletesAfterItsTime() {
        host.run("/civresearch coffre");
        assertTrue(run("menu").contains("🔬 Recherches"));
        host.run("click 11");
        // Forge (slot 20) needs prod_root, which is not done yet; Base (slot 19) costs nothing and
        // lasts 0 ms, so the next pass already reports it finished.
        assertTrue(run("click 20").contains("§cPrérequis manquant: §e[prod_root]"));
        assertTrue(run("click 19").contains("[Alice] §a🔬 Lancée: §fBase"));
        assertTrue(pass().contains("Recherche terminée: §fBase"));
        host.run("/civresearch coffre");
        host.run("click 11");
        // Forge costs 100 Unios and 2 iron ingots, and Alice has neither yet.
        assertTrue(run("click 20").contains("§cRessources insuffisantes."));
        host.run("/eco ajouter Alice 150");
        host.run("/eco ajouter Carl 100");
        host.run("give minecraft:iron_ingot 3");
        host.run("/civresearch coffre");
        host.run("click 11");
        // Items put away while the tree is open are counted again at the click.
        host.run("/ah vendre 5");
        // The ingots went into the auction with /ah vendre, so the start is refused and takes
        // nothing: Alice still has 150.
        assertTrue(run("click 20").contains("§cRessources insuffisantes."));
        assertTrue(run("/solde").contains("§f150 Unios"));
        host.run("give minecraft:iron_ingot 3");
        // Carl's tree is open too when Alice starts Forge; his start then fails and gives back all he paid.
        host.run("as Carl");
        host.run("give minecraft:iron_ingot 2");
        host.run("/civresearch coffre");
        host.run("click 11");
        host.run("as Alice");
        // Alice pays 150 - 100 = 50 Unios and 3 - 2 = 1 ingot from the three given after the
        // auction.
        assertTrue(run("click 20").contains("[Alice] §a🔬 Lancée: §fForge"));
        assertTrue(run("/solde").contains("§f50 Unios") && run("inv").contains("minecraft:iron_ingot x1"));
        host.run("as Carl");
        // Rouge already has Forge running, so Carl's start fails and his 100 Unios and 2 ingots
        // are returned.
        assertTrue(run("click 20").contains("[Carl] §cImpossible"));
        assertTrue(run("/solde").contains("§f100 Unios") && run("inv").contains("minecraft:iron_ingot x2"));
        host.run("as Alice");
        // Forge lasts 1000 ms, so one pass is too early; after the one-second wait the tick
        // finishes it and Carl, a team member, is told as well.
        assertFalse(pass().contains("Recherche terminée"));
        host.run("wait 1");
        assertTrue(run("tick").contains("[Carl] §b§l🔬 Recherche terminée: §fForge"));
    }

    @Test
    @Order(2)
    void playerScreenLaunchStartsTheResearch() {
        host.run("/civresearch");
        host.run("press ◆");
        String screen = run("screen");
        // The screen shows the 50 Unios Alice kept after paying for Forge.
        assertTrue(screen.contains("ResearchPlayerScreen") && screen.contains("Unios: 50") && screen.contains("LANCER RECHERCHE"), screen);
        // Fonderie costs 30: 50 - 30 = 20, and prod_2 becomes Rouge's active research.
        assertTrue(run("press LANCER").contains("[Alice] §a🔬 Lancée: §fFonderie"));
        assertEquals("prod_2", CivilisationMod.getTerritoryManager().getTeamView("Rouge").activeResearchId());
        assertTrue(run("/solde").contains("§f20 Unios") && run("sidebar").contains("§fAlice : §e20 Unios"));
        assertTrue(run("screen").contains("► EN COURS"));
        // The server has no cancel, so the in-progress button leaves the research shown.
        host.run("press ► EN COURS");
        assertTrue(run("screen").contains("► EN COURS"));
        // The search box leaves the mode buttons free.
        assertTrue(run("press ⚙ ADMIN", "screen").contains("[ ADMIN ]"));
        assertFalse(run("press JOUEUR", "screen").contains("[ ADMIN ]"));
    }

    @Test
    @Order(3)
    void adminChestEditsThroughChat() {
        host.run("/civresearch admin coffre");
        host.run("click 10");
        // Slot 10 picks prod_root in the admin chest and slot 22 asks for its Unios cost in chat.
        assertTrue(run("click 22").contains("Coût en Unios:"));
        String out = run("chat 250");
        // The typed value is taken as input rather than broadcast as a chat line under Alice's
        // name.
        assertTrue(out.contains("§aMis à jour.") && !out.contains("<Alice>"), out);
        assertEquals(250, data().find("prod_root").get().costUnios);
    }

    @Test
    @Order(4)
    void adminScreenSavesOnlyOnSaveToutReloadsAndNeedsLevelTwo() throws Exception {
        host.run("/civresearch admin");
        // + Recherche adds the entry on the screen only; the file gains no new_research_ ID until
        // Save tout.
        host.run("press + Recherche");
        assertTrue(run("screen").contains("Nouvelle recherche"));
        assertFalse(Files.readString(catalogue).contains("new_research_"));
        // Reload drops the unsaved entry from the screen.
        host.run("press Reload");
        assertFalse(run("screen").contains("Nouvelle recherche"));
        host.run("press + Recherche");
        assertTrue(run("press Save tout").contains("§aCatalogue de recherches sauvegardé."));
        // The seven entries from the file plus the saved new one make 8.
        assertTrue(Files.readString(catalogue).contains("new_research_") && data().getAll().size() == 8);
        // A malformed catalogue is refused and leaves both the catalogue and its file as they were.
        String saved = Files.readString(catalogue);
        // Draining first empties the console, so the next drain holds only the reply to this
        // payload.
        Console.drain();
        // The text stops mid-object, so the catalogue cannot be parsed.
        PacketDistributor.sendToServer(new CivilisationNetwork.ResearchAdminSavePayload("{\"entries\": [{\"id\": \"x\""));
        assertEquals(List.of("[Alice] §cErreur sauvegarde: catalogue illisible"), Console.drain());
        assertEquals(saved, Files.readString(catalogue));
        assertEquals(8, data().getAll().size());
        host.run("as Bob");
        // Bob is not an operator: the command is unknown to him, and a save payload sent directly
        // is refused, leaving 8 entries.
        assertTrue(run("/civresearch admin").contains("Unknown or incomplete command"));
        Console.drain();
        PacketDistributor.sendToServer(new CivilisationNetwork.ResearchAdminSavePayload("{}"));
        assertEquals(List.of("[Bob] §cPermission refusée."), Console.drain());
        assertEquals(8, data().getAll().size());
    }

    @Test
    @Order(5)
    void effectsReachTheTeamInItsOwnZone() {
        host.run("as Bob");
        // 105 64 5 lies inside zone z (x 100 to 110, z up to 10), which belongs to Bob's team
        // Bleu.
        host.run("tp 105 64 5 minecraft:overworld");
        host.run("place 106 64 5 minecraft:stone");
        // One tick applies the team's effect researches to Bob inside its own zone.
        host.run("tick");
        Player bob = host.currentPlayer();
        assertTrue(bob.hasEffect(MobEffects.REGENERATION) && bob.hasEffect(MobEffects.MOVEMENT_SPEED) && bob.hasEffect(MobEffects.DAMAGE_BOOST));
        // An explosion inside Bleu's zone destroys no block, while the same stone at x 200,
        // outside z, is destroyed.
        assertTrue(run("explode 106 64 5").contains("destroyed 0 blocks"));
        host.run("place 200 64 5 minecraft:stone");
        assertTrue(run("explode 200 64 5").contains("destroyed 1 blocks"));
        host.run("as Carl");
        host.run("tp 105 64 5 minecraft:overworld");
        host.run("tick");
        // Carl belongs to Rouge, so standing in Bleu's zone gives him no regeneration.
        assertFalse(host.currentPlayer().hasEffect(MobEffects.REGENERATION));
    }
}
