// Stand-in for Create's PoweredShaftBlockEntity: the shaft a steam engine drives, with the engine's efficiency.
package com.simibubi.create.content.kinetics.steamEngine;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PoweredShaftBlockEntity extends KineticBlockEntity {
    public float engineEfficiency;

    public PoweredShaftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
    }
}
