// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/** A widget's bounds, label, alpha, tooltip and focus; a left click inside it calls onClick. Draws nothing. */
public abstract class AbstractWidget implements GuiEventListener, Renderable, NarratableEntry {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private final Component message;
    protected float alpha = 1.0F;
    private Tooltip tooltip;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() { return message; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Minecraft also requires the widget to be active and visible, and plays a click sound.
        // This stub has no such state and checks only the button and the bounds.
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** As the host's screen line shows it. */
    @Override
    public String toString() {
        return getClass().getSimpleName() + " \"" + message.getString() + "\" at " + x + "," + y + " " + width + "x" + height
                + (alpha < 1.0F ? " alpha " + alpha : "") + (tooltip != null ? " tooltip \"" + tooltip + "\"" : "") + (focused ? " focused" : "");
    }
}
