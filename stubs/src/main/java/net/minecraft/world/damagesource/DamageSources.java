// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource generic() { return new DamageSource(null, null); }
    public DamageSource starve() { return new DamageSource(null, null); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(mob, mob); }
    public DamageSource playerAttack(Player player) { return new DamageSource(player, player); }
}
