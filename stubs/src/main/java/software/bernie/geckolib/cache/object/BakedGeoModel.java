// Stand-in for GeckoLib's BakedGeoModel: a model's baked geometry.
package software.bernie.geckolib.cache.object;

public class BakedGeoModel {
}
