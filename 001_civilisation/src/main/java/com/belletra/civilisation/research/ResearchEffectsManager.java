package com.belletra.civilisation.research;

import com.belletra.civilisation.territory.TerritoryManager;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Event hooks for research effects; the handlers currently do nothing.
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
    }

    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
    }
}
