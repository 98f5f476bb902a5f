// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** A boss bar: name, colour, progress and visibility. */
public abstract class BossEvent {
    private final Component name;
    private BossBarColor color = BossBarColor.WHITE;
    private float progress = 1.0F;

    protected BossEvent(Component name) {
        this.name = name;
    }

    public Component getName() { return name; }
    public BossBarColor getColor() { return color; }
    public void setColor(BossBarColor color) { this.color = color; }
    public void setOverlay(BossBarOverlay overlay) { }
    public float getProgress() { return progress; }
    public void setProgress(float progress) { this.progress = progress; }

    public enum BossBarColor {
        RED, WHITE
    }

    public enum BossBarOverlay {
        PROGRESS
    }
}
