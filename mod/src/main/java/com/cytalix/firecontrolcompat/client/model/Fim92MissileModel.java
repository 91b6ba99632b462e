/*
 * Tells GeckoLib how to draw the infrared missile entity. Every instance uses the fim92 geometry
 * and texture from the firecontrolcompat namespace, and no animation resource is returned.
 */
package com.cytalix.firecontrolcompat.client.model;

import com.cytalix.firecontrolcompat.entity.InfraredMissileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class Fim92MissileModel extends GeoModel<InfraredMissileEntity> {
    /**
     * Resolved once when the class loads and shared by every rendered missile.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "geo/fim92.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "textures/entity/fim92texture.png");

    @Override
    public ResourceLocation getModelResource(final InfraredMissileEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(final InfraredMissileEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(final InfraredMissileEntity animatable) {
        return null;
    }
}
