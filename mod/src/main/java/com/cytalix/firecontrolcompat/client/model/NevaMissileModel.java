/*
 * Tells GeckoLib how to draw the Neva air defense missile entity. Every instance uses the s125
 * geometry and texture, the same paths NevaLauncherGeoModel uses, and no animation resource is
 * returned.
 */
package com.cytalix.firecontrolcompat.client.model;

import com.cytalix.firecontrolcompat.entity.NevaAirDefenseMissileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class NevaMissileModel extends GeoModel<NevaAirDefenseMissileEntity> {
    /**
     * Resolved once when the class loads and shared by every rendered missile.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "geo/s125.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "textures/entity/s125texture.png");

    @Override
    public ResourceLocation getModelResource(final NevaAirDefenseMissileEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(final NevaAirDefenseMissileEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(final NevaAirDefenseMissileEntity animatable) {
        return null;
    }
}
