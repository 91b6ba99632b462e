// Stand-in for Gearwork's WheelMountBlockEntity: a driven wheel mount.
package com.verr1.gearwork.content.wheel;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WheelMountBlockEntity extends KineticBlockEntity {
    public WheelMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void serverTick() {
    }
}
