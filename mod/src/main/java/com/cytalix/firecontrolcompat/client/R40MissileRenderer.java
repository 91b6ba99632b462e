package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.client.model.R40MissileModel;
import com.cytalix.firecontrolcompat.entity.SemiActiveMissileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the R-40 semi-active missile, built on {@link GeoMissileRenderer}
 * with the {@link R40MissileModel}.
 */
public class R40MissileRenderer extends GeoMissileRenderer<SemiActiveMissileEntity> {

    /**
     * The render type depends only on the passed texture; missile state, buffer and partial tick
     * are ignored, so every R-40 draws the same way.
     */
    public R40MissileRenderer(EntityRendererProvider.Context context) {
        // Each renderer instance gets its own R40MissileModel.
        super(context, new R40MissileModel(), true, 1.35f);
    }

    @Override
    public RenderType getRenderType(SemiActiveMissileEntity missile, ResourceLocation texture,
                                    MultiBufferSource buffer, float partialTick) {
        // Opaque cutout rendering without backface culling.
        return RenderType.entityCutoutNoCull(texture);
    }
}
