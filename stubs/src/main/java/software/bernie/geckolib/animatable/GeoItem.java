// Stand-in for GeckoLib's GeoItem: an item GeckoLib animates.
package software.bernie.geckolib.animatable;

public interface GeoItem extends GeoAnimatable {
}
