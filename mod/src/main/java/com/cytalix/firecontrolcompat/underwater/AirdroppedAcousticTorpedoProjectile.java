/*
 * Air-dropped variant of the acoustic torpedo projectile. It keeps the parent's behaviour and
 * changes only the block state used to draw it and the name it gives for log output.
 */
package com.cytalix.firecontrolcompat.underwater;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class AirdroppedAcousticTorpedoProjectile extends AcousticTorpedoProjectile {
    public AirdroppedAcousticTorpedoProjectile(EntityType<? extends AirdroppedAcousticTorpedoProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public BlockState getRenderedBlockState() {
        // Facing is fixed to north whatever the flight direction.
        return AcousticTorpedoes.AIRDROPPED_ACOUSTIC_TORPEDO.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH);
    }

    @Override
    protected String logName() {
        return "air-dropped acoustic torpedo";
    }
}
