/*
 * Makes a Yuushya show block that also works as a Create Big Cannons barrel segment, so a
 * decorative model can be built into a cannon. Its material, cast shape and default opening type
 * all come from the registered nethersteel cannon barrel. The cannon's orientation is kept in
 * CANNON_AXIS, separate from the show block's own states. CANNON_AXIS always maps to the positive
 * direction of that axis. The place and remove hooks reach the cannon logic only when the block
 * itself changes, and transform keeps the axis correct when a contraption rotates or mirrors it.
 */
package com.cytalix.firecontrolcompat.compat.yuushya;

import com.simibubi.create.api.contraption.transformable.TransformableBlock;
import com.simibubi.create.content.contraptions.StructureTransform;
import com.yuushya.modelling.block.blockstate.YuushyaBlockStates;
import com.yuushya.modelling.blockentity.showblock.ShowBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.cannon_end.BigCannonEnd;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterial;
import rbasamoyai.createbigcannons.crafting.casting.CannonCastShape;
import rbasamoyai.createbigcannons.index.CBCBlocks;

public final class YuushyaShowBigCannonBarrelBlock extends ShowBlock implements BigCannonBlock, TransformableBlock {
	public static final EnumProperty<Direction.Axis> CANNON_AXIS =
			EnumProperty.create("cannon_axis", Direction.Axis.class);

	public YuushyaShowBigCannonBarrelBlock(BlockBehaviour.Properties properties) {
		super(properties, 1);
		// The default Z axis makes a freshly placed barrel face SOUTH, the positive Z direction.
		this.registerDefaultState(this.defaultBlockState().setValue(CANNON_AXIS, Direction.Axis.Z));
	}

	public static BlockBehaviour.Properties createProperties() {
		return BlockBehaviour.Properties.of()
				.noOcclusion()
				.forceSolidOn()
				.strength(4.0F)
				.lightLevel(state -> (Integer) state.getValue((Property) YuushyaBlockStates.LIT));
	}

	/**
	 * The block is looked up on each call, and the cast requires the registered nethersteel barrel
	 * to implement BigCannonBlock.
	 */
	private static BigCannonBlock nethersteelBarrel() {
		return (BigCannonBlock) CBCBlocks.NETHERSTEEL_CANNON_BARREL.get();
	}

	@Override
	public BigCannonMaterial getCannonMaterial() {
		// Cannon properties are borrowed from the nethersteel barrel.
		return nethersteelBarrel().getCannonMaterial();
	}

	@Override
	public CannonCastShape getCannonShape() {
		return nethersteelBarrel().getCannonShape();
	}

	@Override
	public BigCannonEnd getDefaultOpeningType() {
		return nethersteelBarrel().getDefaultOpeningType();
	}

	@Override
	public Direction getFacing(BlockState state) {
		// For example, axis X gives EAST and axis Z gives SOUTH, so a negative direction is never
		// returned.
		return Direction.get(Direction.AxisDirection.POSITIVE, state.getValue(CANNON_AXIS));
	}

	public boolean isComplete(BlockState state) {
		// A single block is treated as a finished barrel in every state.
		return true;
	}

	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new YuushyaBigCannonBlockEntity(pos, state);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// CANNON_AXIS has to be added here so the constructor can set its default value.
		builder.add(CANNON_AXIS);
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
		super.onPlace(state, level, pos, oldState, isMoving);
		// Changes of state within this same block, such as a new axis or LIT value, don't run
		// cannon placement again.
		if (!state.is(oldState.getBlock())) {
			BigCannonBlock.onPlace(level, pos);
		}
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
		// This runs on the server only and only when a different block replaces this one, and it
		// comes before the parent's removal handling.
		if (!level.isClientSide && !state.is(newState.getBlock())) {
			onRemoveCannon(state, level, pos, newState, isMoving);
		}
		super.onRemove(state, level, pos, newState, isMoving);
	}

	public BlockState transform(BlockState state, StructureTransform transform) {
		// For example, a 90° turn about Y changes axis Z into X.
		BlockState result = state.setValue(CANNON_AXIS, transform.rotateAxis(state.getValue(CANNON_AXIS)));
		if (transform.mirror != null) {
			result = this.mirror(result, transform.mirror);
		}
		// Only turns about Y go through the block's own rotate, which updates the show block's
		// states. Turns about X or Z change only the cannon axis.
		if (transform.rotationAxis == Direction.Axis.Y) {
			result = this.rotate(result, transform.rotation);
		}
		return result;
	}
}
