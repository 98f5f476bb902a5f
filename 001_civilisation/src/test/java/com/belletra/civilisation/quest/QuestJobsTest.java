/*
 * Exercises quests end to end on one server whose quest list, research catalogue and team file are
 * written before it starts. Players join as operators and one tick draws each player's quests.
 * Each test then acts as a different player, mines or kills through console commands, opens the
 * /quests or /questadmin menus and clicks slots found by quest name. Assertions read console
 * output, menu text and the saved quests.json, covering progress, claims with a research bonus,
 * the no-death rule, pinning, expiry and admin edits.
 */
package com.belletra.civilisation.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belletra.civilisation.CivilisationTest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

/** Quests for players and admins through the console; small quests, a team with a +50 % quest research, written before start. */
class QuestJobsTest extends CivilisationTest {
    /**
     * Run directory shared by the class; the admin test reads quests.json back from it.
     */
    static Path run;

    /**
     * Builds one quest as JSON text with difficulty fixed to easy; extra is pasted after amount as
     * raw members, so it must be non-empty valid JSON. For example, extra "\"time_limit\":1" with
     * amount 5 gives ...,"amount":5,"time_limit":1}.
     */
    static String quest(String id, String name, String period, String type, String target, int amount, String extra) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"difficulty\":\"easy\",\"period\":\"" + period
                + "\",\"target\":\"" + target + "\",\"amount\":" + amount + "," + extra + "}";
    }

    @BeforeAll
    static void boot() throws Exception {
        run = Files.createTempDirectory("run");
        Files.createDirectories(run.resolve("config/civilisation"));
        // Three daily and two monthly quests, five in all, which the reload message counts later.
        Files.writeString(run.resolve("config/quests.json"), "{\"daily_quests\":["
                + quest("mine_stone", "Casseur", "daily", "mine", "minecraft:stone", 2, "\"reward\":{\"money\":100,\"items\":[{\"id\":\"minecraft:bread\",\"count\":2}]}") + ","
                + quest("kill_zombie", "Chasseur", "daily", "kill", "minecraft:zombie", 1, "\"reward\":{\"money\":10}") + ","
                + quest("mine_dirt", "Terrassier", "daily", "mine", "minecraft:dirt", 5, "\"time_limit\":1") + "],\"monthly_quests\":["
                + quest("nodeath_diamond", "Prudent", "monthly", "mine", "minecraft:diamond_ore", 2, "\"no_death\":true,\"reward\":{\"money\":1000}") + ","
                + quest("kill_wither", "Tueur", "monthly", "kill", "minecraft:wither", 1, "\"time_limit\":1") + "]}");
        // QUEST_REWARD 0.5 raises the money reward by half, so Casseur's 100 pays 100 × 1.5 = 150
        // to a team that has done q_bonus.
        Files.writeString(run.resolve("config/civilisation_research.json"), "{\"entries\":[{\"id\":\"q_bonus\",\"displayName\":\"Q\","
                + "\"effectType\":\"QUEST_REWARD\",\"effectValue\":0.5}],\"branches\":[]}");
        // Only team rouge, led by Alice, has q_bonus done; Bob, Carl and Dora are not among its
        // members.
        Files.writeString(run.resolve("config/civilisation/capture-sync.json"), "{\"territory_state\":{\"teams\":{\"rouge\":"
                + "{\"name\":\"rouge\",\"leader\":\"Alice\",\"members\":[\"alice\"],\"researchDone\":[\"q_bonus\"]}}}}");
        host = ConsoleServer.start(run);
        // Every player is an operator, so each can use /quest and /questadmin; each test acts as
        // its own player, which keeps quest progress apart.
        for (String p : List.of("Bob", "Carl", "Dora", "Alice")) host.run("join " + p + " op");
        // The first check of each player draws and resets once (24 h per player).
        host.run("tick 100");
    }

    /** The /quests slot showing the quest with that name. */
    static int slot(String name) {
        // Menu lines read "[menu] N: ..." and the name must follow a space and precede a quote, so
        // "Tueur" does not match "Tueur de Wither". The first match wins, and no match fails the
        // test.
        for (String l : host.run("menu")) if (l.contains(" " + name + "\"")) return Integer.parseInt(l.replaceAll("^\\[menu\\] (\\d+):.*", "$1"));
        throw new AssertionError("no " + name);
    }

    static String mine(String block, int n) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each round places and breaks the same block at 3 70 3, which is one mining event per
            // round.
            host.run("place 3 70 3 " + block);
            out.append(run("break 3 70 3"));
        }
        return out.toString();
    }

    @Test
    void questsShowProgressMiningCompletesAndAClaimPaysOnceWithTheResearchBonus() {
        host.run("as Alice");
        host.run("/quests");
        String menu = run("menu");
        for (String n : List.of("Casseur", "Chasseur", "Terrassier", "Prudent", "Tueur")) assertTrue(menu.contains(n), menu);
        assertTrue(menu.contains("Casseur\" | §7 | §7Progression : §f0/2 §7(0%)"), menu);
        assertTrue(mine("minecraft:stone", 2).contains("Quête complétée : §fCasseur"));
        host.run("/quests");
        assertTrue(run("menu").contains("§f2/2 §7(100%) | §7Récompense : §e100 Unios | §a✔ Complétée"));
        int s = slot("Casseur");
        // The first claim pays 150 (100 plus the 50 % bonus) and gives the two breads; the second
        // claim is refused.
        assertTrue(run("click " + s).contains("Récompense reçue pour §fCasseur §a! §e+150 Unios"));
        assertTrue(run("click " + s).contains("Récompense déjà réclamée."));
        assertTrue(run("/solde").contains("150 Unios"));
        assertTrue(run("inv").contains("minecraft:bread x2"));
        // A quest that is not complete cannot be claimed.
        assertTrue(run("click " + slot("Chasseur")).contains("Quête non encore complétée."));
    }

    @Test
    void aKillCountsAndADeathBreaksANoDeathQuest() {
        host.run("as Bob");
        String spawned = run("spawn minecraft:zombie 5 70 5");
        // The zombie's entity ID is the number after the last slash before a closing bracket in
        // the spawn output.
        String id = spawned.replaceAll("(?s).*/(\\d+)\\].*", "$1");
        assertTrue(run("kill " + id).contains("Quête complétée : §fChasseur"));
        // One diamond ore before dying gives Prudent 1/2; the three mined after respawning add
        // nothing, so it still reads 1/2.
        mine("minecraft:diamond_ore", 1);
        host.run("die");
        host.run("respawn");
        assertFalse(mine("minecraft:diamond_ore", 3).contains("Prudent"));
        host.run("/quests");
        assertTrue(run("menu").contains("§f1/2"));
        // Forcing completion with /quest give keeps the death mark, so the claim is refused and no
        // money is paid.
        assertTrue(run("/quest give Bob nodeath_diamond").contains("Quête §fnodeath_diamond §aaccordée à §fBob"));
        host.run("/quests");
        assertTrue(run("click " + slot("Prudent")).contains("Vous êtes mort pendant cette quête ! Récompense annulée."));
        assertTrue(run("/solde").contains("0 Unios"));
    }

    @Test
    void aPinShowsOnTheSidebarAndClears() {
        host.run("as Carl");
        host.run("/quests");
        // Button 1, a right click, toggles the pin; the second right click below takes the quest
        // off the sidebar.
        host.run("click " + slot("Casseur") + " 1");
        assertTrue(run("menu").contains("📌 Épinglée"));
        mine("minecraft:stone", 1);
        String sidebar = run("sidebar");
        assertTrue(sidebar.contains("Casseur") && sidebar.contains(" §f1/2"), sidebar);
        host.run("click " + slot("Casseur") + " 1");
        assertFalse(run("sidebar").contains("Casseur"));
    }

    @Test
    void onlyAStartedQuestExpires() throws Exception {
        host.run("as Dora");
        // A click on the unstarted monthly quests (Tueur has a time limit) starts neither.
        host.run("/quests");
        host.run("click 19");
        host.run("click 20");
        // Mining one dirt starts Terrassier, which has a time_limit of 1.
        mine("minecraft:dirt", 1);
        host.run("tick 100");
        // The 2.1 s wait runs past that limit, so the next tick expires Terrassier and nothing
        // else.
        Thread.sleep(2100);
        String out = run("tick 100");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is exactly
        // how often "a expiré" occurs.
        assertEquals(1, out.split("a expiré", -1).length - 1, out);
        assertTrue(out.contains("[Dora] §c[Quêtes] La quête §fTerrassier §ca expiré !"), out);
    }

    @Test
    void adminCommandsAndTheEditor() throws Exception {
        host.run("as Alice");
        assertTrue(run("/quest list").contains("§7[monthly] §fkill_wither §7- Tueur"));
        host.run("/questadmin");
        host.run("click " + slot("Tueur"));
        // Slot 28 asks for the name in chat; the chat line becomes the new name and slot 49 writes
        // quests.json.
        host.run("click 28");
        assertTrue(run("chat Tueur de Wither").contains("name §amodifié."));
        assertTrue(run("click 49").contains("sauvegard"));
        assertTrue(Files.readString(run.resolve("config/quests.json")).contains("\"Tueur de Wither\""));
        // Wizard amount: shift+left +100, shift+right -100.
        host.run("/questadmin");
        host.run("click 49");
        host.run("click 22 0 quick_move");
        // The wizard's amount starts at 10: one shift left click gives 110, one shift right click
        // returns to 10, and the closing quote keeps 110 from matching as well.
        assertTrue(run("menu").contains("Quantité : §f110"));
        host.run("click 22 1 quick_move");
        assertTrue(run("menu").contains("Quantité : §f10\""));
        host.run("close");
        // Closing the wizard saved nothing, so the reload still draws the five quests.
        assertTrue(run("/quest reload").contains("nouveau tirage effectué : 5 quêtes."));
        // An ID already in use is refused, at creation and at an ID change.
        host.run("/questadmin");
        host.run("click 49");
        // A quest created with the wizard defaults gets the ID nouvelle_quete; repeating the same
        // creation collides with it.
        assertTrue(run("click 49").contains("Quête §fNouvelle Quête §acréée avec succès"));
        host.run("/questadmin");
        host.run("click 49");
        assertTrue(run("click 49").contains("§c[Admin] L'ID §fnouvelle_quete §cest déjà utilisé."));
        host.run("/questadmin");
        host.run("click " + slot("Tueur de Wither"));
        // Slot 29 asks for a new ID in chat.
        host.run("click 29");
        assertTrue(run("chat nouvelle_quete").contains("§c[Admin] L'ID §fnouvelle_quete §cest déjà utilisé."));
        host.run("close");
        // The ID appears exactly once in the file, so neither refused attempt was written.
        assertEquals(1, Files.readString(run.resolve("config/quests.json")).split("\"nouvelle_quete\"", -1).length - 1);
    }
}
