// Stand-in for GeckoLib's GeoModel: names an animatable's geometry, texture and animations.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;

public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** The baked geometry of the resource's geo file; GeckoLib fails when there is none. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().computeIfAbsent(location, GeckoLibCache::bake);
        if (model == null) {
            throw new IllegalArgumentException("Unable to find model file: " + location);
        }
        return model;
    }
}
