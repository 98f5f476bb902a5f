package com.belletra.civilisation.research;

import com.belletra.civilisation.research.ResearchData.EffectType;
import com.belletra.civilisation.territory.TerritoryManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Event hooks for research effects: ALLY_REGEN, ALLY_SPEED and DEFENSE_DAMAGE on the team's players in its
 * own zones, FORTIFY_BONUS on the blocks of its zones.
 */
public class ResearchEffectsManager {

    private final TerritoryManager territoryManager;

    public ResearchEffectsManager(TerritoryManager tm) {
        this.territoryManager = tm;
    }

    /**
     * Runs only once an instance is registered on the NeoForge event bus; Post fires after each
     * server tick.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            String team = territoryManager.getPlayerTeam(p.getGameProfile().getName());
            TerritoryManager.TeamView tv = team == null ? null : territoryManager.getTeamView(team);
            if (tv == null || zoneAt(team, p.level(), p.blockPosition()) == null) continue;
            // 200-tick effects, renewed while the player stands in a zone of its team; the summed value is the level.
            apply(p, MobEffects.REGENERATION, sum(tv, EffectType.ALLY_REGEN));
            apply(p, MobEffects.MOVEMENT_SPEED, sum(tv, EffectType.ALLY_SPEED));
            apply(p, MobEffects.DAMAGE_BOOST, sum(tv, EffectType.DEFENSE_DAMAGE));
        }
    }

    /** FORTIFY_BONUS: each block of an owned zone resists with that probability (1 or more: total defence). */
    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        event.getAffectedBlocks().removeIf(pos -> {
            TerritoryManager.Zone z = zoneAt(null, event.getLevel(), pos);
            TerritoryManager.TeamView tv = z == null ? null : territoryManager.getTeamView(z.ownerTeam);
            return tv != null && Math.random() < sum(tv, EffectType.FORTIFY_BONUS);
        });
    }

    /** The owned zone (of that team, or of any team when null) holding pos in level, or null. */
    private TerritoryManager.Zone zoneAt(String team, Level level, BlockPos pos) {
        String dim = level.dimension().location().toString();
        return territoryManager.getZones().stream().filter(z -> z.ownerTeam != null && (team == null || z.ownerTeam.equalsIgnoreCase(team))
                && dim.equals(z.dimension) && territoryManager.isInside(z, pos)).findFirst().orElse(null);
    }

    private double sum(TerritoryManager.TeamView tv, EffectType type) {
        return territoryManager.researchData.sumEffect(tv.researchDone(), type);
    }

    private static void apply(ServerPlayer p, MobEffect effect, double level) {
        if (level > 0) p.addEffect(new MobEffectInstance(effect, 200, Math.max(0, (int) level - 1), false, true));
    }
}
