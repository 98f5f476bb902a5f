/*
 * Starts one server over a run folder whose territory, alliance, reward and key files are written
 * first, and fills the web panel's API folder with reward and vote state. Eight players join
 * before any test. Tests then play console scripts as given players and read chat, positions, boss
 * bars and the panel and sync files back. The setup holds two teams with zones, a neutral zone
 * with a tower subclaim, three outsiders with different alliance access, and players with a blank
 * or missing team. restorePanel puts the panel folder back after the class.
 */
package com.belletra.civilisation.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belletra.civilisation.CivilisationTest;
import com.belletra.civilisation.CivilisationMod;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

/** Spawn, spawn regions, homes, tpa, rewards, vote, sync reload, tower capture, zone protection and anti-xray through the console; the web panel's and the sync files are written by hand before the start. */
class CoreJobsTest extends CivilisationTest {
    /**
     * Absolute folder outside the run folder, read and written by the server; the test saves
     * whatever it finds there and puts it back.
     */
    static final Path API = Path.of("/var/www/html/civilisation/api");
    static final List<String> PANEL_FILES = List.of("zone_rewards.json", "vote_simulation_state.json");
    /**
     * Original bytes of each panel file that existed before the test, keyed by file name.
     */
    static final Map<String, byte[]> panelFound = new java.util.HashMap<>();
    /** The outermost folder of API that the test made, if any. */
    static Path panelMade;
    /**
     * The capture sync file, rewritten by the reload test and read back after a capture.
     */
    static Path sync;

    @BeforeAll
    static void boot() throws Exception {
        Path run = Files.createTempDirectory("run");
        Path civ = Files.createDirectories(run.resolve("config/civilisation"));
        sync = civ.resolve("capture-sync.json");
        // Zone 1, Mine Rouge, spans x and z 100 to 200 and belongs to Rouge; zone 2, Plaine, is
        // neutral and holds the Tour Est subclaim from -160 to -140.
        Files.writeString(sync, """
                {"teams": [{"id": 1, "name": "Rouge", "leader_mc_name": "Alice"}, {"id": 2, "name": "Bleu", "leader_mc_name": "Bob"}],
                 "players": [{"name": "Alice", "team": "Rouge"}, {"name": "Bob", "team": "Bleu"}, {"name": "Carl", "team": " "}, {"name": "Dora"}],
                 "zones": [{"id": 1, "name": "Mine Rouge", "teamOwner": "Rouge", "minX": 100, "minZ": 100, "maxX": 200, "maxZ": 200},
                           {"id": 2, "name": "Plaine", "teamOwner": "neutral", "minX": -200, "minZ": -200, "maxX": -100, "maxZ": -100}],
                 "subclaims": [{"id": 1, "name": "Tour Est", "zoneId": 2, "x1": -160, "z1": -160, "x2": -140, "z2": -140}]}""");
        // The three entries give three players who are in no team coequipier, visiteur and passage
        // access to Rouge, which the zone access test tells apart.
        Files.writeString(civ.resolve("alliances-sync.json"), """
                [{"ownerTeam": "Rouge", "targetPlayer": "Erin", "permission": "coequipier"},
                 {"ownerTeam": "Rouge", "targetPlayer": "Fred", "permission": "visiteur"},
                 {"ownerTeam": "Rouge", "targetPlayer": "Gina", "permission": "passage"}]""");
        // One reward for the Rouge leader: 250 Unios and three diamonds.
        Files.writeString(civ.resolve("zone-rewards-source.json"), """
                {"teams": {"1": {"team_name": "Rouge", "leader_id": 7, "leader_mc_name": "Alice", "zones": [{"zone_id": 1, "zone_name": "Mine Rouge",
                 "rewards": [{"money": 250, "items": [{"id": "minecraft:diamond", "amount": 3}]}]}]}}}""");
        Files.writeString(Files.createDirectories(run.resolve("config/ixvatia/keys")).resolve("vote.json"),
                "{\"displayName\": \"§bCle de vote\", \"material\": \"minecraft:tripwire_hook\"}");
        // Walks up from API while folders are missing and ends on the outermost missing one; if
        // API already exists, panelMade stays null and nothing is deleted later.
        for (Path dir = API; dir != null && !Files.exists(dir); dir = dir.getParent()) panelMade = dir;
        // Backs up the panel files before they are overwritten below.
        for (String name : PANEL_FILES) if (Files.exists(API.resolve(name))) panelFound.put(name, Files.readAllBytes(API.resolve(name)));
        Files.createDirectories(API);
        // Marks the Rouge zone reward as unlocked, so the leader can claim it in the rewards test.
        Files.writeString(API.resolve("zone_rewards.json"), """
                {"teams": {"1": {"zones": [{"zone_id": 1, "rewards": [{"reward_unlocked": true}]}]}}}""");
        // The vote state has one pending claim and 2 claims so far for the op player.
        Files.writeString(API.resolve("vote_simulation_state.json"), "{\"players\": {\"Alice\": {\"pending_ingame_claim\": true, \"total_claims\": 2}}}");
        host = ConsoleServer.start(run);
        // The first player gets op; the rest join plainly, so every test can switch with as and
        // needs no join.
        for (String name : List.of("Alice op", "Bob", "Carl", "Dora", "Erin", "Fred", "Gina", "Hana")) host.run("join " + name);
    }

    /** The web panel's folder is left as the test found it. */
    @AfterAll
    static void restorePanel() throws Exception {
        // Files that existed get their old bytes back; files the test created are removed.
        for (String name : PANEL_FILES) {
            if (panelFound.containsKey(name)) Files.write(API.resolve(name), panelFound.get(name));
            else Files.deleteIfExists(API.resolve(name));
        }
        // Reversed path order puts deeper paths before their parents, so files and subfolders are
        // deleted before the folders holding them.
        if (panelMade != null) try (java.util.stream.Stream<Path> files = Files.walk(panelMade)) {
            for (Path file : files.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }

    @Test
    void spawnAfterThreeStillSecondsAndMiningSpawn() {
        // /setspawnminage is refused outside the mining world.
        assertTrue(run("as Alice", "tp 0 64 0 minecraft:overworld", "/setspawnminage").contains("doit etre executee dans mondeminage:mondeminage"));
        assertTrue(run("tp 10 70 10 mondeminage:mondeminage", "/setspawnminage").contains("Spawn du monde minage enregistre."));
        // Moving one block during the wait cancels the spawn teleport.
        assertTrue(run("tp 0 64 0 minecraft:overworld", "/spawn", "tick", "tp 1 64 0", "tick").contains("Teleportation spawn annulee"));
        // After three still seconds the player lands on the saved mining spawn.
        assertTrue(run("/spawn", "wait 3", "tick", "where").contains("Teleporte au spawn.\n[host] Alice at 10, 70, 10 in mondeminage:mondeminage"));
    }

    @Test
    void homeIsSavedReplacedUsedAndDeleted() {
        assertTrue(run("as Alice", "tp 0 64 0 minecraft:overworld", "/home").contains("Aucun home enregistre."));
        assertTrue(run("/home delete").contains("Aucun home a supprimer."));
        // The second /home add replaces the first, so the home used below is 40 65 40.
        run("tp 30 64 30", "/home add", "tp 40 65 40", "/home add", "tp 50 64 50");
        // Moving one block during the wait cancels the home teleport.
        assertTrue(run("/home", "tp 51 64 50", "tick").contains("Teleportation home annulee"));
        assertTrue(run("/home", "wait 3", "tick", "where").contains("Alice at 40, 65, 40 in minecraft:overworld"));
        assertTrue(run("/home delete").contains("Home supprime."));
        assertTrue(run("/home").contains("Aucun home enregistre."));
    }

    @Test
    void tpaIsReplacedAcceptedCancelledDeniedAndExpires() {
        // Leaves one request between two other players and one to the op player, which the next
        // request replaces.
        run("as Alice", "tp 0 64 0 minecraft:overworld", "as Dora", "/tpa Erin", "as Bob", "/tpa Alice");
        // A newer request to the same target replaces the older one, so the accept reaches only
        // the latest sender.
        assertTrue(run("as Carl", "/tpa Alice").contains("[Alice] [Civilisation | INFO] Carl souhaite se teleporter a toi."));
        String accepted = run("as Alice", "/tpaccept");
        assertTrue(accepted.contains("[Carl] [Civilisation | OK] Alice a accepte ta demande.") && !accepted.contains("[Bob]"), accepted);
        // After five seconds the accepted sender is moved to the target's position.
        assertTrue(run("wait 5", "tick", "as Carl", "where").contains("Carl at 0, 64, 0 in minecraft:overworld"));
        run("as Bob", "/tpa Alice", "as Alice", "/tpaccept");
        // Moving after the accept cancels the pending teleport.
        assertTrue(run("as Bob", "tp 3 64 3", "tick").contains("Teleportation annulee : tu as bouge"));
        run("as Bob", "/tpa Alice");
        assertTrue(run("as Alice", "/tpdeny").contains("[Bob] [Civilisation | ATTENTION] Alice a refuse ta demande"));
        // After 16 more seconds the first request, never answered, expires and both its sender and
        // its target are told.
        String expired = run("wait 16", "tick");
        assertTrue(expired.contains("[Dora] [Civilisation | ATTENTION] Ta demande de teleportation a expire.")
                && expired.contains("[Erin] [Civilisation | ATTENTION] La demande de teleportation recue a expire."), expired);
    }

    @Test
    void spawnAndTeamRegionsGuardBlocksMobsFlightVoidAndTeams() {
        // In creative mode, sets the spawn zone from 1000 64 1000 to 1010 80 1010, then links a
        // crate inside it and sets a Rouge team spawn from 1100 to 1110.
        assertTrue(run("as Alice", "creative", "tp 1000 64 1000 minecraft:overworld", "/setspawnzonepos1", "tp 1010 80 1010", "/setspawnzonepos2")
                .contains("Position 2 de la zone du spawn enregistree."));
        run("place 1005 65 1005 minecraft:stone", "tp 1003 64 1003");
        Matcher crate = Pattern.compile("Linked block at (-?\\d+), (-?\\d+), (-?\\d+)").matcher(run("/crates link wooden_crate"));
        assertTrue(crate.find());
        assertTrue(run("tp 1100 64 1100", "/setteamspawnpos1", "tp 1110 80 1110", "/setteamspawnpos2").contains("Position 2 de l'espace spawn de l'equipe Rouge enregistree."));
        // A player of another team is refused use, break and place inside the spawn zone, though
        // the linked crate below stays usable.
        String bob = run("as Bob", "tp 1005 64 1004 minecraft:overworld", "use 1005 64 1005", "break 1005 65 1005", "place 1006 64 1006 minecraft:stone");
        assertTrue(bob.contains("Spawn protege : impossible d'interagir") && bob.contains("use at 1005, 64, 1005 cancelled")
                && bob.contains("break at 1005, 65, 1005 cancelled") && bob.contains("place at 1006, 64, 1006 cancelled"), bob);
        assertTrue(run("use " + crate.group(1) + " " + crate.group(2) + " " + crate.group(3)).contains("[Crates]"));
        // Mobs are refused inside the spawn zone and allowed at 900 64 900 outside it.
        assertTrue(run("spawn minecraft:zombie 1004 64 1004").contains("spawn of minecraft:zombie refused"));
        assertTrue(run("spawn minecraft:zombie 900 64 900").contains("spawned"));
        // Flight is taken away even in creative inside the spawn zone and given back outside it.
        run("creative", "fly", "tick");
        assertFalse(host.currentPlayer().getAbilities().mayfly || host.currentPlayer().getAbilities().flying);
        run("tp 900 64 900", "tick");
        assertTrue(host.currentPlayer().getAbilities().mayfly);
        // Falling into the void under the spawn zone sends the player to the mining world without
        // an error.
        String rescued = run("survival", "tp 1005 -100 1005", "tick", "where");
        assertTrue(rescued.contains("in mondeminage:mondeminage") && !rescued.contains("error"), rescued);
        // Players of another team, or with a blank team, standing in Rouge's team spawn are sent
        // to the mining world; a Rouge member stays.
        assertTrue(run("tp 1105 64 1105 minecraft:overworld", "tick", "where").contains("in mondeminage:mondeminage"));
        assertFalse(run("as Carl", "tp 1105 64 1105 minecraft:overworld", "tick").contains("error"));
        assertTrue(run("where").contains("in mondeminage:mondeminage"));
        run("as Alice", "survival", "tp 1105 64 1105", "tick");
        assertTrue(run("where").contains("Alice at 1105, 64, 1105 in minecraft:overworld"));
        // The first clear removes Rouge's space; a second clear with argument 1 finds none left.
        assertTrue(run("/clearteamspawn").contains("Espace de spawn supprime pour l'equipe Rouge."));
        assertTrue(run("/clearteamspawn 1").contains("Aucun espace de spawn trouve pour l'equipe Rouge."));
        assertTrue(run("/clearspawnzone").contains("Zone du spawn supprimee."));
        // With the spawn zone cleared, the same use is no longer cancelled.
        assertFalse(run("as Bob", "tp 1005 64 1004 minecraft:overworld", "use 1005 64 1005").contains("cancelled"));
    }

    @Test
    void rewardsPayTheLeaderAndVoteRunsTheCrateCommand() throws Exception {
        // Only the team leader may claim zone rewards.
        assertTrue(run("as Bob", "/rewards").contains("Seul le chef d'equipe peut recuperer"));
        String paid = run("as Alice", "/redwards", "inv");
        assertTrue(paid.contains("Vous avez reçu §f250 Unios") && paid.contains("minecraft:diamond x3"), paid);
        assertTrue(run("/rewards").contains("Aucune recompense de zone disponible"));
        // The claim is written back to the panel file as reward_claimed.
        assertTrue(Files.readString(API.resolve("zone_rewards.json")).contains("\"reward_claimed\": true"));
        // The key is built from the key file's name and material; the panel state then shows
        // pending set to false, the claim count raised from 2 to 3 and the crate command it ran.
        String vote = run("/vote", "inv");
        assertTrue(vote.contains("Cle de vote recuperee avec succes.") && vote.contains("minecraft:tripwire_hook x1 \"§bCle de vote\""), vote);
        String state = Files.readString(API.resolve("vote_simulation_state.json"));
        assertTrue(state.contains("\"pending_ingame_claim\": false") && state.contains("\"total_claims\": 3") && state.contains("crates give Alice key vote 1"), state);
        assertTrue(run("/vote").contains("Aucune cle de vote n'est en attente."));
    }

    @Test
    void reloadRebuildsTerritoryFromTheSyncFile() throws Exception {
        // Adds a team Vert at the head of the teams list, so the reload must rebuild the team list
        // from the file on disk.
        Files.writeString(sync, Files.readString(sync).replaceFirst("\"teams\": \\[", "\"teams\": [{\"id\": 3, \"name\": \"Vert\"}, "));
        assertTrue(run("as Alice", "/civilisationreload").contains("Synchronisation capture + territoire rechargee depuis " + sync));
        assertTrue(CivilisationMod.getTerritoryManager().listTeamNames().contains("Vert"));
    }

    @Test
    void subclaimCaptureShowsABossBarAndWritesTheOwner() throws Exception {
        // A Bleu member entering the Tour Est subclaim in the mining world starts a capture; the
        // message names the team in lower case.
        assertTrue(run("as Bob", "tp -150 64 -150 mondeminage:mondeminage", "tick").contains("La tour Tour Est est attaquee par l'equipe bleu."));
        String bar = run("wait 1", "tick", "bossbars");
        // After one second the bar shows a small nonzero share, from 0.1 to 0.9 percent.
        assertTrue(Pattern.compile("\\[bossbar\\] Capture : Tour Est RED 0\\.[1-9]%").matcher(bar).find(), bar);
        fastForwardCapture(1);
        String done = run("tick", "bossbars", "tp 0 64 0");
        // Once captured the bar is gone, and the new owner of both the subclaim and its zone,
        // Plaine, is written to the sync file.
        assertTrue(done.contains("La tour Tour Est et sa zone sont maintenant controlees par bleu.") && !done.contains("[bossbar]"), done);
        JsonObject root = JsonParser.parseString(Files.readString(sync)).getAsJsonObject();
        assertEquals("bleu", root.getAsJsonArray("subclaims").get(0).getAsJsonObject().get("teamOwner").getAsString());
        assertTrue(root.getAsJsonArray("zones").toString().contains("\"name\":\"Plaine\",\"teamOwner\":\"bleu\""));
    }

    /** Five minutes of the capture's wall clock pass at once: the running capture's last tick time is moved back. */
    @SuppressWarnings("unchecked")
    static void fastForwardCapture(int subclaim) throws Exception {
        // The runtime manager is a private static field, so it is read by reflection.
        Field field = CivilisationMod.class.getDeclaredField("CAPTURE_RUNTIME_MANAGER");
        field.setAccessible(true);
        Object runtime = field.get(null);
        field = runtime.getClass().getDeclaredField("activeCaptures");
        field.setAccessible(true);
        // Captures are keyed by subclaim id and stored as records, which cannot be changed in
        // place.
        Map<Integer, Record> captures = (Map<Integer, Record>) field.get(runtime);
        Record active = captures.get(subclaim);
        RecordComponent[] parts = active.getClass().getRecordComponents();
        Object[] values = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            parts[i].getAccessor().setAccessible(true);
            values[i] = parts[i].getAccessor().invoke(active);
        }
        // Component 3 is the last tick time; taking off 300 000 ms moves it five minutes back.
        values[3] = (long) values[3] - 300_000L;
        // The record is rebuilt through its first declared constructor, with every other value
        // passed back in component order.
        Constructor<?> constructor = active.getClass().getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        captures.put(subclaim, (Record) constructor.newInstance(values));
    }

    @Test
    void zoneAccessByTeamAndAllianceExplosionsAndTowers() {
        // split with limit -1 keeps a trailing empty piece, so pieces minus one counts the
        // placements: all three succeed for the zone's owner.
        assertEquals(3, run("as Alice", "survival", "tp 150 64 150 mondeminage:mondeminage", "place 150 64 152 minecraft:stone",
                "place 151 64 152 minecraft:stone", "place 152 64 152 minecraft:stone").split("placed minecraft:stone", -1).length - 1);
        String bob = run("as Bob", "tp 150 64 151 mondeminage:mondeminage", "break 150 64 152", "tick");
        // A player of another team is refused the break with the zone's owner named, without an
        // error.
        assertTrue(bob.contains("Zone protegee : Mine Rouge appartient a l'equipe Rouge.") && bob.contains("break at 150, 64, 152 cancelled") && !bob.contains("error"), bob);
        // The refused player is also moved off the spot it stood on.
        assertFalse(run("where").contains("150, 64, 151"));
        // Coequipier access breaks blocks like a team member.
        assertTrue(run("as Erin", "tp 150 64 151 mondeminage:mondeminage", "break 150 64 152").contains("broke minecraft:stone"));
        // Visiteur access breaks while the Rouge leader is in the zone's world, and the player
        // keeps its place.
        assertTrue(run("as Fred", "tp 151 64 151 mondeminage:mondeminage", "break 151 64 152", "tick").contains("broke minecraft:stone"));
        assertTrue(run("where").contains("Fred at 151, 64, 151"));
        // Moving the Rouge leader to the overworld is enough to refuse visiteur breaks with the
        // no-defender message.
        assertTrue(run("as Alice", "tp 0 64 0 minecraft:overworld", "as Fred", "break 152 64 152").contains("Aucun defenseur n'est connecte pour ton acces visiteur."));
        // Passage access lets the player enter and stay but not break.
        assertTrue(run("as Gina", "tp 152 64 151 mondeminage:mondeminage", "tick", "break 152 64 152").contains("Ton acces passage permet seulement d'entrer"));
        assertTrue(run("where").contains("Gina at 152, 64, 151"));
        // A player with a blank team is kept out of the zone without an error.
        assertFalse(run("as Carl", "tp 160 64 160 mondeminage:mondeminage", "tick").contains("error"));
        assertFalse(run("where").contains("160, 64, 160"));
        run("as Alice", "creative", "tp 100 64 140 mondeminage:mondeminage", "place 100 64 140 minecraft:stone", "place 98 64 140 minecraft:stone");
        // Of the two stones, at x 100 on the zone's minX edge and at x 98 outside it, only one is
        // counted destroyed.
        assertTrue(run("explode 99 64 140").contains("destroyed 1 blocks"));
        Matcher crate = Pattern.compile("Linked block at (-?\\d+), (-?\\d+), (-?\\d+)").matcher(run("tp 120 64 120", "/crates link wooden_crate"));
        assertTrue(crate.find());
        // Crate use stays allowed to an outsider inside a protected zone.
        assertTrue(run("as Bob", "tp 121 64 121 mondeminage:mondeminage", "use " + crate.group(1) + " " + crate.group(2) + " " + crate.group(3)).contains("[Crates]"));
        // Tower protection applies at the subclaim's x and z in the mining world, while the same
        // spot in the overworld accepts the block.
        assertTrue(run("as Alice", "place -150 70 -150 minecraft:stone").contains("Tour protegee : impossible de placer des blocs ici."));
        assertTrue(run("tp -150 64 -150 minecraft:overworld", "place -150 70 -150 minecraft:stone").contains("placed minecraft:stone"));
        run("survival");
    }

    @Test
    void antiXrayLogsAScoreOverItsThreshold() {
        List<String> lines = new ArrayList<>(List.of("as Hana", "tp 5000 64 5000 minecraft:overworld"));
        // i % 5 < 3 makes 3 of every 5 blocks diamond ore, so 30 ore and 20 stone are placed and
        // then all broken.
        for (int i = 0; i < 50; i++) lines.add("place " + (5000 + i) + " 60 5000 minecraft:" + (i % 5 < 3 ? "diamond_ore" : "stone"));
        for (int i = 0; i < 50; i++) lines.add("break " + (5000 + i) + " 60 5000");
        lines.add("tick 300");
        // The anti-xray report is printed to standard error, which is redirected to a buffer only
        // for this run and restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            run(lines.toArray(String[]::new));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("[AntiXray] Hana → CHEAT"), log.toString(StandardCharsets.UTF_8));
    }
}
