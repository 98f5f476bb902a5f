/*
 * Checks the rules the crate commands rest on: which rewards can roll (zero weight, per-player and
 * global caps, cooldowns), keys, milestones, preview paging, editor input, limit edits, deletion,
 * file-name case and how editor colours reach holograms. Each test writes its own crate file
 * through crate, which reloads, and joins a new op player, so per-player data starts empty.
 * Openings are driven with use and 300 ticks to finish the spinner, and pause sits between
 * openings to wait out the cooldown.
 */
package net.ixvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, and the mended faults. */
class IxvaTiaRulesTest extends CratesTest {
    /**
     * The closing brace is left off, so a test can add fields such as a limit before it closes the
     * reward.
     */
    static final String GEM = "\"gem\": {\"displayName\": \"Gem\", \"items\": [\"minecraft:diamond:1\"]";

    @Test
    void rollSkipsZeroWeightsAndCappedRewardsAndStatsShowRewardCooldowns() throws Exception {
        // The zero-weight reward can never roll, and the gem is capped at one per player with a
        // 600 s cooldown.
        crate("capped", "{\"rewards\": {" + GEM + ", \"limit\": {\"playerMax\": 1, \"cooldownSec\": 600}}, \"zero\": {\"weight\": 0}}}");
        run("join Ann op");
        link(1, "capped");
        assertTrue(run("use 1 64 1", "tick 300").contains("and won: §fGem"));
        // Right after the win, the stats show 599 s of the 600 s cooldown left.
        assertTrue(run("/crates stats Ann capped").contains("Cooldown Gem§7: §c599s"));
        pause();
        // The gem is capped and the other reward weighs 0, so nothing is left to roll.
        assertTrue(run("use 1 64 1").contains("No eligible rewards"));
    }

    @Test
    void aCrateWithNothingToRollKeepsTheKey() throws Exception {
        crate("bare", "{\"keyId\": \"wooden_key\"}");
        run("join Kit op", "/crates give Kit key wooden_key 1");
        link(15, "bare");
        assertTrue(run("use 15 64 1").contains("No eligible rewards"));
        // The key is checked for before the roll, but it is only taken when a reward can roll.
        assertTrue(run("inv").contains("minecraft:tripwire_hook x1"));
    }

    @Test
    void globalCapHoldsAcrossAReload() throws Exception {
        crate("glob", "{\"rewards\": {" + GEM + ", \"limit\": {\"globalMax\": 1}}}}");
        run("join Gil op");
        link(3, "glob");
        assertTrue(run("use 3 64 1", "tick 300").contains("and won: §fGem"));
        // A new player, after a reload, is still refused, so the global count is kept across the
        // reload and shared by all players.
        run("/crates reload", "join Hal op");
        assertTrue(run("use 3 64 1").contains("No eligible rewards"));
        // A malformed counter is skipped; the others still load.
        Files.writeString(config.resolve("global_reward_data.json"), "{\"glob:bad\": \"many\", \"glob:gem\": 1}");
        run("/crates reload", "join Ike op");
        assertTrue(run("use 3 64 1").contains("No eligible rewards"));
    }

    @Test
    void aMalformedEntryLeavesTheOtherRaritiesAndPlayerData() throws Exception {
        // The bad entry has a text roll weight, so only it is dropped; "mythic" still loads.
        Files.writeString(config.resolve("rarities.json"), "{\"bad\": {\"rollWeight\": \"heavy\"}, \"mythic\": {\"displayName\": \"Mythic\", \"color\": \"§d\"}}");
        crate("tally", "{\"displayName\": \"Tally\", \"rewards\": {\"gem\": {\"displayName\": \"Gem\", \"rarity\": \"mythic\"}}}");
        // After the reload the file still holds mythic, so a file that has a bad entry is not
        // replaced with defaults.
        assertTrue(Files.readString(config.resolve("rarities.json")).contains("mythic"));
        // Offline-mode servers give a player the UUID of "OfflinePlayer:" plus the name, so this
        // file is the one the joining player loads.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Tod".getBytes(StandardCharsets.UTF_8)).toString();
        Path data = Files.createDirectories(config.resolve("playerdata")).resolve(uuid + ".json");
        // The "bad" crate entry is a number, not an object, and is skipped without losing the
        // tally entry.
        Files.writeString(data, "{\"crateData\": {\"tally\": {\"totalOpenings\": 4}, \"bad\": 7}}");
        run("join Tod op");
        assertTrue(run("/crates preview tally", "menu").contains("Rarity: §dMythic"));
        assertTrue(run("/crates stats Tod tally").contains("Total openings: §f4"));
        run("leave Tod");
        // Leaving saves the player's data, and the loaded count survives.
        assertTrue(Files.readString(data).contains("\"totalOpenings\": 4"));
    }

    @Test
    void keysPhysicalVirtualOrNone() throws Exception {
        Files.writeString(config.resolve("keys/vkey.json"), "{\"displayName\": \"VKey\", \"virtual\": true}");
        crate("vcrate", "{\"keyId\": \"vkey\", \"rewards\": {" + GEM + "}}}");
        run("join Cid op");
        link(5, "vcrate");
        assertTrue(run("use 5 64 1").contains("You need a §fVKey"));
        // Virtual keys are never given as items; the command points to givevkey.
        assertTrue(run("/crates give Cid key vkey").contains("Key vkey is virtual: use /crates givevkey."));
        run("/crates givevkey Cid vkey 1");
        assertTrue(run("use 5 64 1", "tick 300").contains("and won: §fGem"));
        pause();
        // The single virtual key was used up by the opening.
        assertTrue(run("use 5 64 1").contains("You need a §fVKey"));
    }

    @Test
    void milestoneBonusComesOnceAtItsOpening() throws Exception {
        // Weight 0 keeps the bonus out of normal rolls, so it comes only from the milestone at the
        // second opening.
        crate("ms", "{\"milestones\": [{\"openings\": 2, \"rewardId\": \"bonus\"}], \"rewards\": {" + GEM + "}, \"bonus\": {\"displayName\": \"Bonus\", \"weight\": 0, \"items\": [\"minecraft:bread:2\"]}}}");
        run("join Mia op");
        link(7, "ms");
        assertFalse(run("use 7 64 1", "tick 300").contains("Milestone"));
        pause();
        assertTrue(run("use 7 64 1", "tick 300").contains("Milestone reached! Bonus reward: §fBonus"));
        assertTrue(run("inv").contains("minecraft:bread x2") && run("/crates stats Mia ms").contains("Milestones reached: §f1"));
        pause();
        // The third opening is past the milestone, so the bonus is not given twice.
        assertFalse(run("use 7 64 1", "tick 300").contains("Milestone"));
    }

    @Test
    void previewPagesBy36() throws Exception {
        StringBuilder rewards = new StringBuilder();
        // 37 rewards at 36 per page make two pages, with R36 alone in slot 0 of page 2.
        for (int i = 0; i < 37; i++) rewards.append(i > 0 ? ", " : "").append("\"r").append(i).append("\": {\"displayName\": \"R").append(i).append("\"}");
        crate("big", "{\"displayName\": \"Big\", \"rewards\": {" + rewards + "}}");
        run("join Pat op");
        assertTrue(run("/crates preview big", "menu").contains("Preview: Big §7(1/2)"));
        // Slot 53 is Next; the second click on the last page stays on page 2.
        String page2 = run("click 53", "click 53", "menu");
        assertTrue(page2.contains("(2/2)") && page2.contains("0: minecraft:chest x1 \"R36\""), page2);
        // Slot 45 is Previous and goes back to page 1.
        assertTrue(run("click 45", "menu").contains("(1/2)"));
        // The editor's crate list fits on one page: Next stays on it.
        assertTrue(run("/crates editor", "click 11", "click 52", "menu").contains("\"Big\""));
    }

    @Test
    void editorTakesOneChatLineOrCrateInput() throws Exception {
        crate("words", "{\"displayName\": \"Words\"}");
        run("join Dan op");
        // /crates input is refused when the editor is not waiting for text.
        assertTrue(run("/crates input hi").contains("L'éditeur n'attend pas de saisie"));
        edit("\"Words\"");
        assertTrue(run("click 20").contains("Type a lore line"));
        // After an empty chat line, the next line no longer sets the lore.
        assertFalse(run("chat", "chat hello").contains("Lore updated"));
        edit("\"Words\"");
        run("click 20");
        // /crates input gives the awaited text, the same as a chat line.
        assertTrue(run("/crates input first line").contains("Lore updated!"));
        edit("\"Words\"");
        run("click 20", "leave Dan", "join Dan op");
        // Leaving while the editor waits drops the wait, so the next chat line is broadcast
        // normally.
        assertTrue(run("chat after").contains("[Dan] <Dan> after"));
        assertTrue(Files.readString(config.resolve("crates/words.json")).contains("\"first line\""));
    }

    @Test
    void limitEditsStayOnTheirReward() throws Exception {
        crate("lim", "{\"displayName\": \"Lim\", \"rewards\": {\"a\": {\"displayName\": \"A\"}, \"b\": {\"displayName\": \"B\"}}}");
        run("join Lia op");
        edit("\"Lim\"");
        run("click 22");
        // On reward A, slot 31 opens its limits and slot 11 sets a player maximum of 1.
        run("click " + slotOf("\"A\""), "click 31", "click 11");
        String saved = Files.readString(config.resolve("crates/lim.json"));
        // Splitting on "limit" gives one more part than there are matches, so the count of 1 means
        // only reward A got a limit.
        assertEquals(1, saved.split("\"limit\"").length - 1, saved);
        assertTrue(saved.contains("\"playerMax\": 1"));
    }

    @Test
    void deletingACrateUnlinksAllItsBlocksAndRemovesItsFile() throws Exception {
        crate("gone", "{\"displayName\": \"Gone\"}");
        run("join Zed op");
        link(9, "gone");
        link(10, "gone");
        edit("\"Gone\"");
        // Slot 49 asks to delete and slot 11 confirms.
        assertTrue(run("click 49", "click 11").contains("Crate '§fgone§a' deleted."));
        assertFalse(Files.exists(config.resolve("crates/gone.json")));
        // Neither linked position keeps a hologram, so deleting unlinks both blocks.
        assertTrue(holograms(host).stream().noneMatch(h -> h.startsWith("ec_pos_9_64_1 ") || h.startsWith("ec_pos_10_64_1 ")));
    }

    @Test
    void upperCaseFileNamesAndRelinksKeepTheirCrates() throws Exception {
        Files.writeString(config.resolve("crates/box.json"), "{\"displayName\": \"Box\"}");
        crate("Box", "{\"displayName\": \"Other Box\"}");
        // box.json and Box.json exist side by side as separate files.
        assertTrue(Files.exists(config.resolve("crates/box.json")) && Files.exists(config.resolve("crates/Box.json")));
        crate("Upper_Case", "{\"displayName\": \"Upper\", \"rewards\": {" + GEM + "}}}");
        run("join Uma op");
        // The crate from Upper_Case.json is found by the lower-case id upper_case.
        assertTrue(run("/crates give Uma crate upper_case").contains("Gave §f1x Upper"));
        link(11, "wooden_crate");
        // Linking a block that is already linked moves it to the new crate.
        link(11, "upper_case");
        run("/crates reload");
        // After the reload, the old crate's file no longer lists the moved position.
        assertFalse(Files.readString(config.resolve("crates/wooden_crate.json")).contains(":11:64:1"));
        assertTrue(run("use 11 64 1", "tick 300").contains("and won: §fGem"));
    }

    @Test
    void editorIconTakesTheHeldItem() throws Exception {
        crate("icon", "{\"displayName\": \"Icon\"}");
        // Hotbar slot 0 holds the diamond and is selected, so it is the item in hand.
        run("join Ida op", "give minecraft:diamond", "hold 0");
        edit("\"Icon\"");
        assertTrue(run("click 11", "menu").contains("11: minecraft:diamond x1 \"Icon\""));
        // The icon is saved as the held item's id in the crate file.
        assertTrue(Files.readString(config.resolve("crates/icon.json")).contains("\"material\": \"minecraft:diamond\""));
    }

    @Test
    void hologramsTakeTheEditorsColourAndRainbow() throws Exception {
        crate("hue", "{\"displayName\": \"Hue\"}");
        run("join Roy op");
        link(13, "hue");
        edit("\"Hue\"");
        // Slot 39 sets the name colour, and the rebuilt hologram shows the name in §c.
        run("click 39", "/crates reload");
        assertTrue(holograms(host).contains("ec_pos_13_64_1 {\"text\":\"§cHue\"}"), holograms(host).toString());
        edit("\"Hue\"");
        run("click 29", "tick 2");
        String first = holograms(host).toString();
        run("tick 4");
        // With rainbow on (slot 29), each letter has its own colour code and the text changes
        // between ticks.
        assertTrue(first.matches(".*ec_pos_13_64_1 .*§.H§.u§.e.*") && !first.equals(holograms(host).toString()), first);
    }
}
