// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.entity.ai.attributes;

/** One attribute of one entity: its base value (no modifiers in the stand-in). */
public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public void setBaseValue(double value) { baseValue = value; }
    public double getValue() { return baseValue; }
}
