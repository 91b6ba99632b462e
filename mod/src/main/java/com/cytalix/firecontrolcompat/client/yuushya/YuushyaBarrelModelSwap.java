/*
 * During model baking, walks every state of a barrel block and finds the baked model stored under
 * that state's location. Each one found is replaced with a NeoShowBlockModel built from the
 * state's horizontal facing and the old model.
 */
package com.cytalix.firecontrolcompat.client.yuushya;

import com.yuushya.modelling.client.NeoShowBlockModel;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.client.event.ModelEvent;

public final class YuushyaBarrelModelSwap {
    private YuushyaBarrelModelSwap() {
    }

    public static void apply(ModelEvent.ModifyBakingResult event, Block barrelBlock) {
        for (BlockState blockState : barrelBlock.getStateDefinition().getPossibleStates()) {
            ModelResourceLocation location = BlockModelShaper.stateToModelLocation(blockState);
            BakedModel replacedModel = event.getModels().get(location);
            // A state with no baked model in the map is skipped, so no wrapper is ever built
            // around null.
            if (replacedModel == null) {
                continue;
            }
            // getValue throws IllegalArgumentException if the block lacks HORIZONTAL_FACING, so
            // the block passed in must define it.
            Direction horizontalFacing = blockState.getValue(BlockStateProperties.HORIZONTAL_FACING);
            event.getModels().put(location, new NeoShowBlockModel(horizontalFacing, replacedModel));
        }
    }
}
