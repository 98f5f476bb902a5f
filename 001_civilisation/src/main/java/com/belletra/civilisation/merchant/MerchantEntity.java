/*
 * A peaceful pathfinding mob that adds nothing to its parent but a constructor and the attribute
 * set it is built with.
 */
package com.belletra.civilisation.merchant;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Marchant : mob humanoïde pacifique (pas un Enemy, les soldats ne le ciblent jamais).
 */
public class MerchantEntity extends PathfinderMob {

    public MerchantEntity(EntityType<? extends MerchantEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Starts from the base mob attributes and sets 20 health and a 0.25 walking speed; the tests
     * expect exactly these values on a freshly spawned merchant.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25);
    }
}
