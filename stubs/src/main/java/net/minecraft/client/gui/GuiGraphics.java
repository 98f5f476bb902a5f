// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import java.util.ArrayList;
import java.util.List;

/** Draws nothing; records the text drawn (with its § codes) and the textures blitted, with their screen positions. */
public class GuiGraphics {
    /** Stand-in: a piece of text (or "[texture ...]") at x, y, width w. */
    public record Drawn(int x, int y, int w, String text) {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private int originX;
    private int originY;

    /** Stand-in: what was drawn, in order. */
    public List<Drawn> drawn() { return drawn; }

    /** Stand-in: moves the origin of what is drawn next (panel-relative labels). */
    public void translate(int dx, int dy) {
        originX += dx;
        originY += dy;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn(originX + x, originY + y, font.width(text), text));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    /** Records the texture and the size it is drawn at, marked missing when the class path has no such asset. */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        String asset = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        boolean found = GuiGraphics.class.getClassLoader().getResource(asset) != null;
        drawn.add(new Drawn(originX + x, originY + y, width, "[texture " + texture + " " + width + "x" + height + (found ? "" : " MISSING") + "]"));
    }
}
