/*
 * Walks a soldier between random points around its patrol center while it has a patrol mode and no
 * combat target, pausing between legs. canUse counts down a cooldown and then picks a point, and
 * start sends the navigation there. canContinueToUse holds until the path ends or combat begins,
 * and stop clears the point and sets a new pause.
 */
package com.belletra.civilisation.soldier;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Goal de patrouille : le soldat se déplace aléatoirement entre des points autour de son centre.
 * Inactif dès que le soldat a une cible de combat.
 */
public class PatrolGoal extends Goal {

    private final SoldierEntity soldier;
    private int cooldown;
    private Vec3 target;

    public PatrolGoal(SoldierEntity soldier) {
        this.soldier = soldier;
        // MOVE only, so it competes with other movement goals but not with targeting.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (soldier.getPatrolMode() == PatrolMode.NONE) return false;
        if (soldier.getTarget() != null) return false; // combat prioritaire
        // pause entre deux segments
        if (--cooldown > 0) return false;
        return pickTarget();
    }

    @Override
    public boolean canContinueToUse() {
        return target != null
                && soldier.getPatrolMode() != PatrolMode.NONE
                && soldier.getTarget() == null
                && !soldier.getNavigation().isDone();
    }

    @Override
    public void start() {
        if (target != null) {
            soldier.getNavigation().moveTo(target.x, target.y, target.z, 0.85);
        }
    }

    @Override
    public void stop() {
        target = null;
        // nextInt(60) returns 0 to 59, so the pause lasts 60 to 119 canUse checks.
        cooldown = 60 + soldier.getRandom().nextInt(60);
    }

    private boolean pickTarget() {
        BlockPos center = soldier.getPatrolCenter();
        if (center == null) return false;
        int r = Math.max(3, soldier.getPatrolRadius());
        double angle = soldier.getRandom().nextDouble() * Math.PI * 2;
        // Distance is uniform in [0, r), with r at least 3, so points gather toward the center;
        // the target keeps the soldier's current height.
        double dist = soldier.getRandom().nextDouble() * r;
        double dx = Math.cos(angle) * dist;
        double dz = Math.sin(angle) * dist;
        double tx = center.getX() + 0.5 + dx;
        double tz = center.getZ() + 0.5 + dz;
        // Y = hauteur du soldat
        double ty = soldier.getY();
        target = new Vec3(tx, ty, tz);
        return true;
    }
}
