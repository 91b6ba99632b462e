// Stand-in for Create's SeatEntity: the invisible entity a seated mob rides, standing at its seat block.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SeatEntity extends Entity {
    public static final EntityType<SeatEntity> TYPE = new EntityType<>((type, level) -> new SeatEntity(level), "seat");

    public SeatEntity(Level level) {
        super(TYPE, level);
    }

    public SeatEntity(Level level, BlockPos pos) {
        this(level);
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }
}
