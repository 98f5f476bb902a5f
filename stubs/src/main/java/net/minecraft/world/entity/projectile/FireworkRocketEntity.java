// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;

/** A launched firework: it stays put (no physics) and is gone once its flight time is over. */
public class FireworkRocketEntity extends Entity {
    private static final EntityType<FireworkRocketEntity> TYPE = new EntityType<>((t, l) -> new FireworkRocketEntity(l, 0, 0, 0, ItemStack.EMPTY));

    private final int lifetime;

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack item) {
        super(TYPE, level);
        Fireworks fireworks = item.get(DataComponents.FIREWORKS);
        this.lifetime = 10 * (1 + (fireworks == null ? 0 : fireworks.flightDuration())) + 6;
        setPos(x, y, z);
    }

    @Override
    public void tick() {
        super.tick();
        if (tickCount > lifetime) discard();
    }
}
