/*
 * Supplies GeckoLib with a fixed model and texture for any animatable type. Both are resolved in
 * the firecontrolcompat namespace from paths given at construction, and no animation resource is
 * returned.
 */
package com.cytalix.firecontrolcompat.client.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoMissileIconModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation texture;

    /**
     * Each path is relative to the mod namespace, so "geo/x.geo.json" becomes
     * firecontrolcompat:geo/x.geo.json. Both locations are built once and shared by every instance
     * drawn with this model.
     */
    public GeoMissileIconModel(final String modelPath, final String texturePath) {
        this.model = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", modelPath);
        this.texture = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", texturePath);
    }

    @Override
    public ResourceLocation getModelResource(final T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(final T animatable) {
        return texture;
    }

    @Override
    public ResourceLocation getAnimationResource(final T animatable) {
        return null;
    }
}
