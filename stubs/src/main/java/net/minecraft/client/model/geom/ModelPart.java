// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.client.model.geom;

/** A part of a model; nothing is drawn, only whether it would be. */
public class ModelPart {
    public boolean visible = true;
}
