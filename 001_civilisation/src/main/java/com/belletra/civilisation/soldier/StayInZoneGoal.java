package com.belletra.civilisation.soldier;

import com.belletra.civilisation.CivilisationMod;
import com.belletra.civilisation.territory.TerritoryManager;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * Keeps the soldier from wandering outside of its assigned zone — either:
 *  - the box of an assigned territory ({@link PatrolMode#ZONE_BOX}),
 *  - or the configured patrol center / radius.
 *
 * If the soldier has no assigned zone at all, this goal is disabled and the default
 * Minecraft AI handles all wandering.
 *
 * <p><b>Throttling.</b> {@code canUse} re-checks at most every {@link #RECHECK_INTERVAL}
 * ticks (~1 s at 20 TPS), and the box is cached for further use when the goal stays active.</p>
 */
public class StayInZoneGoal extends Goal {

    private static final int RECHECK_INTERVAL = 20;

    private final SoldierEntity soldier;
    private int recheckCooldown;
    private AABB zone;

    public StayInZoneGoal(SoldierEntity soldier) {
        this.soldier = soldier;
        // The MOVE flag stops other movement goals from running while this one walks the soldier
        // back.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (soldier.getTerritoryId() == null && soldier.getPatrolCenter() == null) {
            return false;
        }
        // The cooldown starts at 0, so the first call checks at once, then every 20 calls after
        // that.
        if (--recheckCooldown > 0) return false;
        recheckCooldown = RECHECK_INTERVAL;
        zone = buildBox();
        if (zone == null) return false;
        // Only run if we're outside the box.
        return !zone.inflate(0.5).contains(soldier.getX(), soldier.getY(), soldier.getZ());
    }

    @Override
    public boolean canContinueToUse() {
        if (zone == null) return false;
        // Also ends when the path finishes while still outside. canUse retries after the cooldown.
        return !soldier.getNavigation().isDone() &&
               !zone.inflate(0.5).contains(soldier.getX(), soldier.getY(), soldier.getZ());
    }

    @Override
    public void start() {
        if (zone == null) return;
        double tx = (zone.minX + zone.maxX) / 2.0;
        // Aims at the box's horizontal centre at the soldier's current height.
        double ty = soldier.getY();
        double tz = (zone.minZ + zone.maxZ) / 2.0;
        soldier.getNavigation().moveTo(tx, ty, tz, 1.0);
    }

    @Override
    public void stop() {
        zone = null;
    }

    private AABB buildBox() {
        // A territory box wins over the patrol centre. If the manager or zone is missing this
        // returns null, even when a patrol centre is set.
        if (soldier.getPatrolMode() == PatrolMode.ZONE_BOX && soldier.getTerritoryId() != null) {
            TerritoryManager tm = CivilisationMod.getTerritoryManager();
            if (tm == null) return null;
            TerritoryManager.Zone z = TerritoryManager.Zone.find(tm, soldier.getTerritoryId());
            if (z == null) return null;
            // Give the soldier a vertical tolerance — slopes & stairs.
            return new AABB(z.minX, z.minY - 1, z.minZ,
                            z.maxX + 1, z.maxY + 5, z.maxZ + 1);
        }
        if (soldier.getPatrolCenter() != null) {
            // The radius is at least 5. Example: r = 8 spans c−8..c+9 horizontally and c−12..c+13
            // vertically.
            int r = Math.max(5, soldier.getPatrolRadius());
            BlockPos c = soldier.getPatrolCenter();
            return new AABB(c).inflate(r, r + 4, r);
        }
        return null;
    }
}
