// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** A humanoid model baked from a layer; its hat part can be hidden. */
public class HumanoidModel<T extends LivingEntity> {
    public final ModelPart hat = new ModelPart();

    public HumanoidModel(ModelPart root) {
    }
}
