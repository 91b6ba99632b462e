/*
 * Placeable item for the neva launcher that GeckoLib can render, with no animation controllers
 * registered.
 */
package com.cytalix.firecontrolcompat;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class NevaLauncherBlockItem extends BlockItem implements GeoItem {
    /**
     * Items are registered once and shared, so this single cache serves every stack of the item.
     */
    private final AnimatableInstanceCache geckolibCache = GeckoLibUtil.createInstanceCache(this);

    public NevaLauncherBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geckolibCache;
    }
}
