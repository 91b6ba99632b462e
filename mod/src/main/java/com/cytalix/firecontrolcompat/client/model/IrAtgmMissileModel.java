/*
 * GeckoLib model for the infrared missile entity. Every instance gets the same ir_atgm geometry
 * and texture from the firecontrolcompat namespace, whatever the entity's state.
 */
package com.cytalix.firecontrolcompat.client.model;

import com.cytalix.firecontrolcompat.entity.InfraredMissileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class IrAtgmMissileModel extends GeoModel<InfraredMissileEntity> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "geo/ir_atgm.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "textures/entity/ir_atgm_texture.png");

    @Override
    public ResourceLocation getModelResource(InfraredMissileEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(InfraredMissileEntity entity) {
        return TEXTURE;
    }

    /**
     * Returns null for every entity, because no animation file is defined for this missile.
     */
    @Override
    public ResourceLocation getAnimationResource(InfraredMissileEntity entity) {
        return null;
    }
}
