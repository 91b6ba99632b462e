/*
 * GeckoLib model that returns a fixed geometry and texture, both resolved in the firecontrolcompat
 * namespace from paths given to the constructor. This lets one class serve several missile icons,
 * and the same two locations are returned for every animatable.
 */
package com.cytalix.firecontrolcompat.client.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoMissileIconModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation texture;

    public GeoMissileIconModel(String modelPath, String texturePath) {
        this.model = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", modelPath);
        this.texture = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", texturePath);
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }

    /**
     * No animation file is named, so this returns null for every animatable.
     */
    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return null;
    }
}
