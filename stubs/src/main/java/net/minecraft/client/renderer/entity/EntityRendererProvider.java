// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the renderers' context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What renderers are made with: the dispatcher and the item renderer. */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return entityRenderDispatcher;
        }

        public ItemRenderer getItemRenderer() {
            return net.minecraft.client.Minecraft.getInstance().getItemRenderer();
        }

        /** The baked model layer; the stand-in bakes an empty part. */
        public net.minecraft.client.model.geom.ModelPart bakeLayer(net.minecraft.client.model.geom.ModelLayerLocation layer) {
            return new net.minecraft.client.model.geom.ModelPart();
        }
    }
}
