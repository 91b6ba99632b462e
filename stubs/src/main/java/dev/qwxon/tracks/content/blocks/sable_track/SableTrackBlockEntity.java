// Stand-in for Tracks' SableTrackBlockEntity: a driven track on a Sable sub-level.
package dev.qwxon.tracks.content.blocks.sable_track;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SableTrackBlockEntity extends KineticBlockEntity {
    public SableTrackBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
    }
}
