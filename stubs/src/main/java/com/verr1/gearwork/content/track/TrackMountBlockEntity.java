// Stand-in for Gearwork's TrackMountBlockEntity: a driven track mount.
package com.verr1.gearwork.content.track;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TrackMountBlockEntity extends KineticBlockEntity {
    public TrackMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void serverTick() {
    }
}
