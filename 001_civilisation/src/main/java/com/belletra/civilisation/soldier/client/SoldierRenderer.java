/*
 * Renders soldier entities as humanoids built on the player model, with one fixed texture and an
 * armor layer, so worn armor items show on the body.
 */
package com.belletra.civilisation.soldier.client;

import com.belletra.civilisation.soldier.SoldierEntity;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SoldierRenderer extends HumanoidMobRenderer<SoldierEntity, HumanoidModel<SoldierEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("civilisation", "textures/entity/soldier.png");

    /**
     * Bakes the player layer for the body but hides the hat, the head's outer overlay, so only the
     * base head is drawn.
     */
    private static HumanoidModel<SoldierEntity> mkModel(EntityRendererProvider.Context ctx) {
        HumanoidModel<SoldierEntity> m =
                new HumanoidModel<SoldierEntity>(ctx.bakeLayer(ModelLayers.PLAYER));
        m.hat.visible = false;
        return m;
    }

    public SoldierRenderer(EntityRendererProvider.Context ctx) {
        // 0.5 is the radius of the shadow drawn under the soldier.
        super(ctx, mkModel(ctx), 0.5F);
        // Inner and outer player armor models let worn armor render.
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<SoldierEntity>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<SoldierEntity>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), ctx.getModelManager()));
    }

    @Override
    public ResourceLocation getTextureLocation(SoldierEntity entity) {
        // Every soldier gets the same texture, whatever its state.
        return TEXTURE;
    }
}
