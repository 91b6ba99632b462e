// Part of the fire-control mod's stand-in: the slot 0 of a launcher's block entity, where the pack keeps its rounds.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

final class LauncherSlot {
    private LauncherSlot() {
    }

    static Container of(Level level, BindingRef launcher) {
        if (level == null || launcher == null) return null;
        BlockEntity be = launcher.resolve(level);
        return be instanceof Container box && box.getContainerSize() > 0 ? box : null;
    }

    static ItemStack stack(Level level, BindingRef launcher) {
        Container box = of(level, launcher);
        return box == null ? ItemStack.EMPTY : box.getItem(0);
    }

    static int count(Level level, BindingRef launcher) {
        return stack(level, launcher).getCount();
    }

    static boolean takeOne(Level level, BindingRef launcher) {
        Container box = of(level, launcher);
        if (box == null || box.getItem(0).isEmpty()) return false;
        ItemStack stack = box.getItem(0);
        stack.shrink(1);
        box.setItem(0, stack.isEmpty() ? ItemStack.EMPTY : stack);
        return true;
    }
}
