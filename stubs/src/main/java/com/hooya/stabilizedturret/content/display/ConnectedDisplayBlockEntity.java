// Stand-in for the fire-control mod's connected display: a radar screen block with its own IFF bindings.
package com.hooya.stabilizedturret.content.display;

import com.hooya.stabilizedturret.content.controller.BindingRef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ConnectedDisplayBlockEntity extends BlockEntity {
    public static final Block BLOCK = new Block(BlockBehaviour.Properties.of());
    public static final BlockEntityType<ConnectedDisplayBlockEntity> TYPE =
        new BlockEntityType<>(ConnectedDisplayBlockEntity::new, Set.of(BLOCK));

    private final List<BindingRef> iffTransponderBindings = new ArrayList<>();
    private final Set<UUID> ownStructureIds = new HashSet<>();

    public ConnectedDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public List<BindingRef> getIffTransponderBindings() { return iffTransponderBindings; }
    public Set<UUID> getOwnStructureIdsForIff() { return ownStructureIds; }
    public Vec3 getRadarWorldOrigin() { return Vec3.atCenterOf(getBlockPos()); }

    /** One contact on the display, keyed by the structure or entity it shows. */
    public record Contact(Key key, Vec3 center) {
    }

    public record Key(UUID id) {
    }
}
