// Stand-in for GeckoLib's GeoAnimatable: something GeckoLib can animate, with its animation controllers and cache.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animation clock of the animatable, in ticks. */
    default double getTick(Object animatable) {
        return 0.0D;
    }
}
