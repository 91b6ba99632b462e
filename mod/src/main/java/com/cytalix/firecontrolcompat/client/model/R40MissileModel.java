/*
 * GeckoLib model for the semi-active missile entity. Every instance gets the same r40 geometry and
 * texture from the firecontrolcompat namespace, whatever the entity's state.
 */
package com.cytalix.firecontrolcompat.client.model;

import com.cytalix.firecontrolcompat.entity.SemiActiveMissileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class R40MissileModel extends GeoModel<SemiActiveMissileEntity> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "geo/r40.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "textures/entity/r40_texture.png");

    @Override
    public ResourceLocation getModelResource(SemiActiveMissileEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SemiActiveMissileEntity entity) {
        return TEXTURE;
    }

    /**
     * Returns null for every entity, because no animation file is defined for this missile.
     */
    @Override
    public ResourceLocation getAnimationResource(SemiActiveMissileEntity entity) {
        return null;
    }
}
