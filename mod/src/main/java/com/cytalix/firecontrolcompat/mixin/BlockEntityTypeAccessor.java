/*
 * Mixin accessor that gives BlockEntityType the mod's BlockEntityTypeAccess interface, so code
 * holding that interface can swap the set of blocks a type accepts.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.BlockEntityTypeAccess;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** 让兼容类能替换 {@link BlockEntityType} 的 validBlocks。 */
@Mixin(BlockEntityType.class)
public interface BlockEntityTypeAccessor extends BlockEntityTypeAccess {
    @Accessor("validBlocks")
    @Mutable
    @Override
    void firecontrolcompat$setValidBlocks(Set<Block> blocks);
}
