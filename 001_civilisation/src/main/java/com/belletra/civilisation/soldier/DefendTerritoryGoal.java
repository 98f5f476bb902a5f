package com.belletra.civilisation.soldier;

import com.belletra.civilisation.CivilisationMod;
import com.belletra.civilisation.merchant.MerchantEntity;
import com.belletra.civilisation.territory.TerritoryManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * TargetGoal actif quand patrolMode != NONE ou qu'un territoire est assigné.
 * Le soldat cherche des entités hostiles dans sa zone de défense et les engage.
 *
 * Hostiles valides :
 *   - joueurs hors équipe du owner, sans alliance "visiteur", "passage" ou "coequipier"
 *   - mobs implémentant Enemy (zombie, squelette, etc.)
 * Jamais ciblés : le owner, les soldats du même owner, les marchands.
 */
public class DefendTerritoryGoal extends TargetGoal {

    private final SoldierEntity soldier;
    private LivingEntity selected;

    public DefendTerritoryGoal(SoldierEntity soldier) {
        super(soldier, true, false);
        this.soldier = soldier;
    }

    @Override
    public boolean canUse() {
        // Actif seulement si patrouille active OU territoire assigné
        if (soldier.getPatrolMode() == PatrolMode.NONE && soldier.getTerritoryId() == null) return false;

        // A null area, when the manager or zone is missing, keeps the goal inactive.
        AABB area = buildDefenseArea();
        if (area == null) return false;

        // Scan greedy : on prend la première cible valide
        for (LivingEntity e : soldier.level().getEntitiesOfClass(LivingEntity.class, area)) {
            if (e == soldier) continue;
            if (!e.isAlive()) continue;
            // Creative and spectator players cannot be attacked, so such a target would be dropped
            // at once and the scan would never reach the mobs.
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            // jamais attaquer son owner ni ses alliés
            if (isFriendly(e)) continue;
            // si c'est un mob hostile → target
            if (e instanceof Enemy) { selected = e; return true; }
            // si c'est un joueur hors owner = potentiellement intrus
            if (e instanceof Player p && isHostilePlayer(p)) { selected = e; return true; }
        }
        return false;
    }

    @Override
    public void start() {
        // Uses the entity chosen by the last canUse.
        soldier.setTarget(selected);
        super.start();
    }

    private boolean isFriendly(LivingEntity e) {
        if (e instanceof Player p && p.getUUID().equals(soldier.getOwnerUuid())) return true;
        if (e instanceof SoldierEntity other) {
            // A soldier with no owner is never friendly, nor is any soldier when this one has no
            // owner.
            return other.getOwnerUuid() != null && other.getOwnerUuid().equals(soldier.getOwnerUuid());
        }
        if (e instanceof MerchantEntity) return true;
        return false;
    }

    /** Un joueur est hostile si le owner a une équipe, que le joueur n'en est pas membre ET sans alliance "visiteur", "passage" ou "coequipier" */
    private boolean isHostilePlayer(Player p) {
        String ownerTeam = soldier.getOwnerTeam();
        if (ownerTeam == null || ownerTeam.isBlank()) return false;
        com.belletra.civilisation.territory.TerritoryManager tm = CivilisationMod.getTerritoryManager();
        if (tm == null) return true;
        String otherTeam = tm.getPlayerTeam(p.getGameProfile().getName());
        if (otherTeam == null) return true; // sans équipe = intrus
        if (otherTeam.equalsIgnoreCase(ownerTeam)) return false; // même équipe
        String perm = tm.getAlliancePermissionBetween(ownerTeam, otherTeam);
        // tout niveau ≥ "visiteur" = pas de combat
        return !"visiteur".equalsIgnoreCase(perm) && !"passage".equalsIgnoreCase(perm) && !"coequipier".equalsIgnoreCase(perm);
    }

    private AABB buildDefenseArea() {
        PatrolMode mode = soldier.getPatrolMode();
        // The +1 on each max includes the last block. For example, minX 0 and maxX 15 give a
        // 16-block-wide box.
        if (mode == PatrolMode.ZONE_BOX && soldier.getTerritoryId() != null) {
            TerritoryManager tm = CivilisationMod.getTerritoryManager();
            if (tm == null) return null;
            TerritoryManager.Zone z = TerritoryManager.Zone.find(tm, soldier.getTerritoryId());
            if (z == null) return null;
            // Box de la zone du territoire
            return new AABB(z.minX, z.minY, z.minZ, z.maxX + 1, z.maxY + 1, z.maxZ + 1);
        }
        if (soldier.getPatrolCenter() != null) {
            // The radius is at least 8. A one-block box inflated by 8 on every side is 17 blocks
            // wide.
            int r = Math.max(8, soldier.getPatrolRadius());
            BlockPos c = soldier.getPatrolCenter();
            return new AABB(c).inflate(r);
        }
        // Sans centre de patrouille, on défend une petite bulle autour du soldat.
        return soldier.getBoundingBox().inflate(10.0);
    }
}
