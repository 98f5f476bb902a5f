// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What renderers are built with. */
    class Context {
        private final ModelManager modelManager = new ModelManager();

        public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(); }

        public ModelManager getModelManager() { return modelManager; }
    }
}
