// Stand-in for the fire-control mod's controller ("fire-control computer") block entity: its pod view, aim and bindings
// are plain fields that the mod's code reads and that the other mod would set.
package com.hooya.stabilizedturret.content.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class StabilizerControllerBlockEntity extends BlockEntity {
    /** The controller block and its block-entity type, as the other mod registers them. */
    public static final Block BLOCK = new Block(BlockBehaviour.Properties.of());
    public static final BlockEntityType<StabilizerControllerBlockEntity> TYPE =
        new BlockEntityType<>(StabilizerControllerBlockEntity::new, Set.of(BLOCK));

    private final List<BindingRef> aircraftMissileRacks = new ArrayList<>();
    private boolean podViewEnabled;
    private boolean aircraftRadarMode;
    private Vec3 podGuidanceTarget;
    private Vec3 podCameraPosition;
    private Vec3 podDesiredWorldDirection;

    public StabilizerControllerBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        ControllerTracker.track(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        ControllerTracker.untrack(this);
    }

    public boolean isPodViewEnabled() { return podViewEnabled; }
    public void setPodViewEnabled(boolean enabled) { podViewEnabled = enabled; }
    public boolean isAircraftRadarMode() { return aircraftRadarMode; }
    public void setAircraftRadarMode(boolean mode) { aircraftRadarMode = mode; }
    public Vec3 getPodGuidanceTarget() { return podGuidanceTarget; }
    public void setPodGuidanceTarget(Vec3 target) { podGuidanceTarget = target; }
    public Vec3 getPodCameraPosition() { return podCameraPosition; }
    public void setPodCameraPosition(Vec3 camera) { podCameraPosition = camera; }
    public Vec3 getPodDesiredWorldDirection() { return podDesiredWorldDirection; }
    public void setPodDesiredWorldDirection(Vec3 direction) { podDesiredWorldDirection = direction; }
    public List<BindingRef> getAircraftMissileRacks() { return aircraftMissileRacks; }
}
