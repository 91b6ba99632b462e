// Stand-in for the fire-control mod's Yuushya show block that acts as a medium cannon barrel: a show block with a
// cannon axis, facing the positive end of that axis.
package com.hooya.stabilizedturret.content.cannon.compat;

import com.yuushya.modelling.blockentity.showblock.ShowBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlock;

public class YuushyaShowMediumCannonBarrelBlock extends ShowBlock implements MediumcannonBlock {
    public static final EnumProperty<Direction.Axis> CANNON_AXIS = EnumProperty.create("cannon_axis", Direction.Axis.class);

    public YuushyaShowMediumCannonBarrelBlock(Properties properties) {
        super(properties, 1);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(CANNON_AXIS);
    }

    @Override
    public Direction getFacing(BlockState state) {
        return Direction.get(Direction.AxisDirection.POSITIVE, state.getValue(CANNON_AXIS));
    }
}
