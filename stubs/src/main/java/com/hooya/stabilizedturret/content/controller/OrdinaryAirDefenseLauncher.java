// Stand-in for the fire-control mod's OrdinaryAirDefenseLauncher: whether a launcher holds an ordinary air-defence round.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class OrdinaryAirDefenseLauncher {
    private OrdinaryAirDefenseLauncher() {
    }

    public static boolean hasRound(BlockEntity launcher) {
        if (!(launcher instanceof Container box) || box.getContainerSize() <= 0) return false;
        ItemStack stack = box.getItem(0);
        return !stack.isEmpty() && "portableantiairmissile".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
    }
}
