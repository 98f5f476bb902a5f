/*
 * On the client only, binds the merchant entity type to MerchantRenderer when renderers are
 * registered on the mod bus.
 */
package com.belletra.civilisation.merchant.client;

import com.belletra.civilisation.merchant.MerchantRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Côté client : enregistre le renderer pour le marchant.
 */
@EventBusSubscriber(modid = MerchantRegistry.MOD_ID, value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
public final class MerchantClient {
    private MerchantClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(MerchantRegistry.MERCHANT.get(), MerchantRenderer::new);
    }
}
