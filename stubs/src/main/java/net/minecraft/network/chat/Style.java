// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.network.chat;

/** Holds nothing: no caller reads a style back. */
public final class Style {
    public static final Style EMPTY = new Style();

    public Style withItalic(Boolean italic) { return this; }
}
