/*
 * Draws the merchant with a humanoid model built from the baked player layer, with the hat layer
 * hidden. Every merchant uses one fixed texture. The last constructor argument, 0.5, is the shadow
 * radius.
 */
package com.belletra.civilisation.merchant.client;

import com.belletra.civilisation.merchant.MerchantEntity;
import com.belletra.civilisation.merchant.MerchantRegistry;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renderer humanoïde du marchant. Réutilise le {@link HumanoidModel}
 * vanilla (couche joueur, chapeau masqué) avec la texture
 * {@code assets/civilisation/textures/entity/merchant.png}.
 */
@OnlyIn(Dist.CLIENT)
public class MerchantRenderer extends HumanoidMobRenderer<MerchantEntity, HumanoidModel<MerchantEntity>> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            MerchantRegistry.MOD_ID, "textures/entity/merchant.png");

    public MerchantRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, mkModel(ctx), 0.5F);
    }

    /**
     * Builds a new model for each renderer from the player layer. Only the hat layer is hidden, so
     * the other body parts draw as usual.
     */
    private static HumanoidModel<MerchantEntity> mkModel(EntityRendererProvider.Context ctx) {
        HumanoidModel<MerchantEntity> m = new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER));
        m.hat.visible = false;
        return m;
    }

    @Override
    public ResourceLocation getTextureLocation(MerchantEntity entity) {
        // Returns the same texture for every merchant, whatever its state.
        return TEXTURE;
    }
}
