// Stand-in for the fire-control mod's ModCbcContent: its Create Big Cannons blocks. The Yuushya medium barrel is
// registered only when Yuushya and CBC Modern Warfare are both loaded; otherwise it is null.
package com.hooya.stabilizedturret.registry;

import com.hooya.stabilizedturret.content.cannon.compat.YuushyaShowMediumCannonBarrelBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredBlock;

public final class ModCbcContent {
    public static final DeferredBlock<Block> YUUSHYA_SHOW_MEDIUM_CANNON_BARREL =
        ModList.get().isLoaded("yuushya_modelling") && ModList.get().isLoaded("cbcmodernwarfare")
            ? register("yuushya_show_medium_cannon_barrel") : null;

    private ModCbcContent() {
    }

    private static DeferredBlock<Block> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create_fire_control", name);
        Registry.register(BuiltInRegistries.BLOCK, id, new YuushyaShowMediumCannonBarrelBlock(BlockBehaviour.Properties.of()));
        return DeferredBlock.createBlock(id);
    }
}
