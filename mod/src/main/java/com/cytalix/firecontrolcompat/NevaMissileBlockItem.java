/*
 * Block item for the neva missile that GeckoLib can render, with a tooltip assembled from numbered
 * translation keys.
 */
package com.cytalix.firecontrolcompat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class NevaMissileBlockItem extends BlockItem implements GeoItem {
    private final AnimatableInstanceCache geckolibCache = GeckoLibUtil.createInstanceCache(this);

    public NevaMissileBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag tooltipFlag) {
        // Add description lines until the first key without a translation.
        for (int i = 0; i < 8; i++) {
            // At most eight keys are tried, description_0 through description_7.
            String key = "item.firecontrolcompat.neva_missile.description_" + i;
            var line = Component.translatable(key);
            if (key.equals(line.getString())) {
                break;
            }
            // Each line found is added in gray.
            tooltip.add(line.withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geckolibCache;
    }
}
