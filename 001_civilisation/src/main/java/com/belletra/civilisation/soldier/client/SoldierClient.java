/*
 * Subscribes on the mod event bus for the client only and wires the soldier types into rendering.
 * One handler binds the soldier entity type to SoldierRenderer, and the other binds each of the
 * four menu types to the screen that opens for it.
 */
package com.belletra.civilisation.soldier.client;

import com.belletra.civilisation.soldier.SoldierRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "civilisation", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SoldierClient {
    private SoldierClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(SoldierRegistry.SOLDIER.get(), SoldierRenderer::new);
    }

    @SubscribeEvent
    public static void registerMenus(RegisterMenuScreensEvent e) {
        // A menu type opened by the server needs a factory registered here before the client can
        // show a screen for it.
        e.register(SoldierRegistry.SOLDIER_MENU.get(), (menu, inv, title) -> new SoldierScreen(menu, inv, title));
        e.register(SoldierRegistry.RECRUIT_MENU.get(), (menu, inv, title) -> new RecruitScreen(menu, inv, title));
        e.register(SoldierRegistry.RESERVE_MENU.get(), (menu, inv, title) -> new ReserveScreen(menu, inv, title));
        e.register(SoldierRegistry.CONFIG_MENU.get(), (menu, inv, title) -> new ConfigScreen(menu, inv, title));
    }
}
