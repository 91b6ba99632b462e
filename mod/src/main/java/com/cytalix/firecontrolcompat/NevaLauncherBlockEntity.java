/*
 * Block entity behind the neva launcher block that serves GeckoLib as an animatable, with its own
 * instance cache and the level's game time as its animation clock.
 */
package com.cytalix.firecontrolcompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class NevaLauncherBlockEntity extends BlockEntity implements GeoAnimatable {
    private final AnimatableInstanceCache geckolibCache = GeckoLibUtil.createInstanceCache(this);

    public NevaLauncherBlockEntity(BlockPos pos, BlockState blockState) {
        super(NevaLauncher.NEVA_LAUNCHER_BE.get(), pos, blockState);
    }

    /**
     * No controllers are registered, so GeckoLib has no animation to drive here.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geckolibCache;
    }

    @Override
    public double getTick(Object animatable) {
        // Before the entity is attached to a level, the clock reads 0.
        return level == null ? 0.0D : level.getGameTime();
    }
}
