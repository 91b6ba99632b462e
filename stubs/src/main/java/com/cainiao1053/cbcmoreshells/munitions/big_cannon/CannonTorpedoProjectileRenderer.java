// Stand-in for CBC More Shells' CannonTorpedoProjectileRenderer: draws a torpedo as its block (nothing is drawn here).
package com.cainiao1053.cbcmoreshells.munitions.big_cannon;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class CannonTorpedoProjectileRenderer<T extends AbstractCannonTorpedoProjectile> extends EntityRenderer<T> {
    public CannonTorpedoProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    }
}
