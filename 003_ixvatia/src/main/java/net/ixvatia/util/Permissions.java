package net.ixvatia.util;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only node names and checks; not instantiable.
 */
public final class Permissions {

    private Permissions() {}

    // ── Permission nodes (all currently checked as op level 2) ──
    public static final String GIVE_CRATE     = "ixvatia.give.crate";
    public static final String GIVE_KEY       = "ixvatia.give.key";
    public static final String GIVE_VKEY      = "ixvatia.give.vkey";
    public static final String OPEN           = "ixvatia.open";
    public static final String PREVIEW        = "ixvatia.preview";
    public static final String LINK           = "ixvatia.link";
    public static final String UNLINK         = "ixvatia.unlink";
    public static final String LIST           = "ixvatia.list";
    public static final String RELOAD         = "ixvatia.reload";
    public static final String STATS          = "ixvatia.stats";
    public static final String SETEFFECT      = "ixvatia.seteffect";
    public static final String RESET          = "ixvatia.reset";

    /**
     * Check if a command source has a given permission node.
     * The node is not consulted; this requires op level 2.
     */
    public static boolean has(CommandSourceStack src, String node) {
        // Every node is gated identically, so changing this level changes access to all commands
        // at once.
        return src.hasPermission(2);
    }

    /**
     * Check if a server player has a given permission node.
     * The node is not consulted; this requires op level 2.
     */
    public static boolean has(ServerPlayer player, String node) {
        // Keep this level equal to the command-source check so players and commands see the same
        // access.
        return player.hasPermissions(2);
    }
}
