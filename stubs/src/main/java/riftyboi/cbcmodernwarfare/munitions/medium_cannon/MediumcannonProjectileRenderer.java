// Stand-in for CBC Modern Warfare's MediumcannonProjectileRenderer: draws a medium round as its item; nothing is drawn
// here.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class MediumcannonProjectileRenderer<T extends AbstractMediumcannonProjectile> extends EntityRenderer<T> {
    public MediumcannonProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return null;
    }
}
