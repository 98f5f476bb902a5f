// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.client.gui;

/** Text widths: 6 pixels per character, § codes taking none. */
public class Font {
    public int width(String text) { return 6 * text.replaceAll("§.", "").length(); }
}
