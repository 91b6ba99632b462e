/*
 * Tells GeckoLib how to draw the heavy air defense missile entity. Every instance uses the 48n6
 * geometry and texture from the firecontrolcompat namespace, and no animation resource is
 * returned.
 */
package com.cytalix.firecontrolcompat.client.model;

import com.cytalix.firecontrolcompat.entity.HeavyAirDefenseMissileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HeavyAaMissileModel extends GeoModel<HeavyAirDefenseMissileEntity> {
    /**
     * Resolved once when the class loads and shared by every rendered missile.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "geo/48n6.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "textures/entity/48n6texture.png");

    @Override
    public ResourceLocation getModelResource(final HeavyAirDefenseMissileEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(final HeavyAirDefenseMissileEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(final HeavyAirDefenseMissileEntity animatable) {
        return null;
    }
}
