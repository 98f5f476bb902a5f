// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** A behaviour a GoalSelector starts when canUse(), ticks, and stops when !canContinueToUse(). */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();
    public boolean canContinueToUse() { return canUse(); }
    public void start() { }
    public void stop() { }
    public void tick() { }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() { return flags; }

    /** What a goal controls; two running goals never share one. */
    public enum Flag {
        MOVE, LOOK, TARGET
    }
}
