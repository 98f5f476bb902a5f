// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect MOVEMENT_SPEED = new MobEffect("speed");
    public static final MobEffect MOVEMENT_SLOWDOWN = new MobEffect("slowness");
    public static final MobEffect REGENERATION = new MobEffect("regeneration");
    public static final MobEffect POISON = new MobEffect("poison");
    public static final MobEffect DAMAGE_BOOST = new MobEffect("strength");
}
