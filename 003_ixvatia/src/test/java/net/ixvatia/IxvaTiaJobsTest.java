/*
 * Runs the crate commands, linking, opening, preview, breaking, stats and the editor through the
 * console server that CratesTest boots. Each test first joins its own op player, who becomes the
 * acting player, so keys, stats and cooldowns start empty. The helpers link a stone block at a
 * given x so tests stay apart. Checks match the printed messages and the saved crate files by
 * substring.
 */
package net.ixvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** The crate commands, linking, opening, preview, stats and the editor through the console, as a player would (start and stop are in IxvaTiaLifecycleTest). */
class IxvaTiaJobsTest extends CratesTest {

    @Test
    void listReloadAndSetEffect() throws Exception {
        // Each crate line gives its key and reward count, and each key line says whether it is
        // physical.
        String list = run("as Alice", "/crates list");
        assertTrue(list.contains("wooden_crate §8- §6Wooden Crate §7(key: §fwooden_key§7) §8[3 rewards]")
                && list.contains("wooden_key §8- §6Wooden Key §7[physical]"), list);
        assertTrue(run("/crates reload").contains("crate(s) and §f1§a key(s). Holograms rebuilt."));
        assertTrue(run("/crates seteffect wooden_crate spiral").contains("Set effect of §fwooden_crate §ato §fSPIRAL"));
        // The effect name is stored in upper case in the crate's JSON file, so the change lasts
        // across a reload.
        assertTrue(Files.readString(config.resolve("crates/wooden_crate.json")).contains("\"effectType\": \"SPIRAL\""));
        run("join Nop");
        // The newly joined non-op player is now the acting one, and the command does not exist for
        // them.
        assertTrue(run("/crates list").contains("Unknown command"));
    }

    @Test
    void giveCratesKeysAndVirtualKeys() {
        run("join Gus op");
        assertTrue(run("/crates give Gus crate wooden_crate 2").contains("Gave §f2x §6Wooden Crate §ato §fGus"));
        assertTrue(run("/crates give Gus key wooden_key 3").contains("Gave §f3x §6Wooden Key"));
        String inv = run("inv");
        assertTrue(inv.contains("minecraft:chest x2 \"§6Wooden Crate\"") && inv.contains("minecraft:tripwire_hook x3 \"§6Wooden Key\""), inv);
        // Virtual keys are only counted, not given as items, so the name "star" needs no key file.
        assertTrue(run("/crates givevkey Gus star 5").contains("Gave §f5x §7virtual key §fstar §ato §fGus"));
        assertTrue(run("/crates give Gus crate nope").contains("Unknown crate: nope"));
        // With room for part of a batch, the rest is dropped at the player.
        run("give minecraft:stone 2176");
        long drops = run("entities").lines().filter(l -> l.contains("ItemEntity")).count();
        // The chest stack holds 2, so 62 of the 64 fit and the other 2 fall as a single dropped
        // item, one more item entity than before.
        run("/crates give Gus crate wooden_crate 64");
        assertTrue(run("inv").contains("minecraft:chest x64"));
        assertEquals(drops + 1, run("entities").lines().filter(l -> l.contains("ItemEntity")).count());
    }

    @Test
    void linkUnlinkAndPlaceACrateItem() {
        run("join Pia op");
        assertTrue(link(3, "wooden_crate").contains("Linked block at 3, 64, 1 to crate §fwooden_crate"));
        // A linked block without the key in hand refuses to open and names the key it needs.
        assertTrue(run("use 3 64 1").contains("You need a §f§6Wooden Key"));
        assertTrue(run("/crates unlink").contains("Unlinked block at 3, 64, 1"));
        // After unlinking, using the block prints nothing from the crate mod.
        assertTrue(run("use 3 64 1").isEmpty());
        run("/crates give Pia crate wooden_crate");
        // Placing a crate item links the new block to its crate with no command.
        assertTrue(run("place 3 64 5").contains("§6Wooden Crate §aplaced and linked at 3, 64, 5."));
        assertTrue(run("use 3 64 5").contains("You need a §f§6Wooden Key"));
    }

    @Test
    void openWithAKeyCloseEarlyAndForceOpen() throws Exception {
        run("join Kim op", "/crates give Kim key wooden_key 2");
        // With a single reward, every roll gives the diamond.
        crate("sure", "{\"displayName\": \"Sure\", \"keyId\": \"wooden_key\", \"rewards\": {\"gem\": {\"displayName\": \"Gem\", \"items\": [\"minecraft:diamond:1\"]}}}");
        link(5, "sure");
        // Two ticks start the spinner; slot 4, centre of the top row, holds the marker over the
        // winning slot.
        String spin = run("use 5 64 1", "tick 2", "menu");
        assertTrue(spin.contains("§8Opening: Sure") && spin.contains("4: minecraft:arrow x1 \"§e▼ §fWINNER §e▼\""), spin);
        // One of the two keys is taken as soon as the opening starts.
        assertTrue(run("inv").contains("tripwire_hook x1"));
        assertTrue(run("tick 300").contains("§eand won: §fGem"));
        // The animation closes its menu itself and gives the reward.
        assertTrue(run("menu").contains("(no menu open)") && run("inv").contains("minecraft:diamond x1"));
        pause();
        // Closing the spinner early stops the "won" message, but the reward still arrives and the
        // last key is spent, as the inventory check shows.
        assertFalse(run("use 5 64 1", "tick 4", "close", "tick 12").contains("won"));
        String inv = run("inv");
        assertTrue(inv.contains("minecraft:diamond x2") && !inv.contains("tripwire"), inv);
        // A forced open needs no key and gives the reward without a spinner.
        assertTrue(run("/crates open Kim sure").contains("You received: §fGem"));
        assertTrue(run("inv").contains("minecraft:diamond x3"));
    }

    @Test
    void previewByCrouchClickOrCommand() {
        run("join Ivy op");
        link(7, "wooden_crate");
        // Using the block while crouching opens the preview, not an opening.
        String preview = run("crouch", "use 7 64 1", "menu");
        assertTrue(preview.contains("§8Preview: §6Wooden Crate") && preview.contains("minecraft:bread x1 \"§eBread\""), preview);
        run("stand", "close");
        assertTrue(run("/crates preview wooden_crate", "menu").contains("§8Preview: §6Wooden Crate"));
        run("join Bob", "as Ivy");
        // The preview can be opened for another online player by name.
        assertTrue(run("/crates preview wooden_crate Bob").contains("Opened preview of §fwooden_crate §afor §fBob"));
        assertTrue(run("as Bob", "menu").contains("§8Preview: §6Wooden Crate"));
    }

    @Test
    void linkedBlocksResistBreakingButCreativeHitUnlinks() {
        run("join Max op");
        link(9, "wooden_crate");
        String refused = run("break 9 64 1");
        // A survival break of a linked block is cancelled with a message, and the block stays.
        assertTrue(refused.contains("ne peut pas être cassé") && refused.contains("break at 9, 64, 1 cancelled"), refused);
        assertFalse(host.server.overworld().getBlockState(new net.minecraft.core.BlockPos(9, 64, 1)).isAir());
        assertTrue(run("creative", "hit 9 64 1").contains("délié et cassé"));
        assertTrue(host.server.overworld().getBlockState(new net.minecraft.core.BlockPos(9, 64, 1)).isAir());
        // Stone placed again at the same spot is no longer linked: using it prints only the
        // placement, nothing from the crate mod.
        assertTrue(run("survival", "place 9 64 1 stone", "use 9 64 1").endsWith("placed minecraft:stone at 9, 64, 1"));
    }

    @Test
    void statsAndReset() {
        run("join Lou op", "/crates give Lou key wooden_key");
        link(11, "wooden_crate");
        run("use 11 64 1", "tick 300");
        assertTrue(run("/crates stats Lou wooden_crate").contains("Total openings: §f1"));
        assertTrue(run("/crates reset Lou wooden_crate").contains("Reset all crate data for §fLou"));
        assertTrue(run("/crates stats Lou wooden_crate").contains("Total openings: §f0"));
    }

    @Test
    void editorRenamesThroughChatAndChangesAWeightThatSurvivesReload() throws Exception {
        run("join Eva op");
        crate("edit_me", "{\"displayName\": \"Edit Me\", \"rewards\": {\"coal\": {\"displayName\": \"Coal\", \"weight\": 10}}}");
        edit("\"Edit Me\"");
        // Slot 13 of the crate editor asks for the new name in chat.
        assertTrue(run("click 13").contains("Type the new display name"));
        String chat = run("chat &bShiny");
        // The typed line is taken as the name and is not broadcast as chat; "&b" is accepted in
        // the name.
        assertTrue(chat.contains("Name updated!") && !chat.contains("<Eva>"), chat);
        run("click 22");
        // Slot 22 lists the rewards; on the Coal reward, slot 15 raises its weight from 10 to 11.
        run("click " + slotOf("Coal"), "click 15");
        assertTrue(run("menu").contains("Current: §f11.0"));
        run("/crates reload");
        edit("Shiny");
        run("click 22");
        run("click " + slotOf("Coal"));
        // After a reload the crate is found under its new name, and the weight is still 11.0, so
        // both edits were saved to its file.
        assertTrue(run("menu").contains("Current: §f11.0"));
    }
}
