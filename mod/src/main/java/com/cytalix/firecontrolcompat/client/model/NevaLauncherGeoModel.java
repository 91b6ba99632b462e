/*
 * Tells GeckoLib how to draw the Neva launcher block entity. It uses the same s125 geometry and
 * texture paths as NevaMissileModel, returns those constants for every instance, and gives no
 * animation resource.
 */
package com.cytalix.firecontrolcompat.client.model;

import com.cytalix.firecontrolcompat.NevaLauncherBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class NevaLauncherGeoModel extends GeoModel<NevaLauncherBlockEntity> {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "geo/s125.geo.json");

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "textures/entity/s125texture.png");

    @Override
    public ResourceLocation getModelResource(NevaLauncherBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(NevaLauncherBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(NevaLauncherBlockEntity animatable) {
        return null;
    }
}
