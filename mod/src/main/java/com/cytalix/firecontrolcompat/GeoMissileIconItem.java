/*
 * Missile item that keeps the shared tooltip behaviour and also exposes itself to GeckoLib as an
 * animatable, holding one instance cache per item object.
 */
package com.cytalix.firecontrolcompat;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class GeoMissileIconItem extends FireControlMissileItem implements GeoItem {
    private final AnimatableInstanceCache geckolibCache = GeckoLibUtil.createInstanceCache(this);

    public GeoMissileIconItem(String descriptionPrefix) {
        super(descriptionPrefix);
    }

    /**
     * No animation controllers are registered, so the model is shown without animations.
     */
    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geckolibCache;
    }
}
