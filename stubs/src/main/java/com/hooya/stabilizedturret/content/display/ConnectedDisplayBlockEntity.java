// Stand-in for the fire-control mod's connected display: a radar screen block with its own IFF bindings.
package com.hooya.stabilizedturret.content.display;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.BindingSlot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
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

    private static final Set<ConnectedDisplayBlockEntity> LOADED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Map<BindingSlot, BindingRef> bindings = new EnumMap<>(BindingSlot.class);

    public ConnectedDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        LOADED.remove(this);
    }

    /** Binds a device in its slot; false when it was bound there already. */
    public boolean bind(BindingSlot slot, BindingRef ref) {
        return !ref.equals(bindings.put(slot, ref));
    }

    /** Drops the bindings whose device is gone. */
    public void removeInvalidBindings() {
        if (level == null) return;
        bindings.values().removeIf(ref -> !ref.isSameTarget(level));
        iffTransponderBindings.removeIf(ref -> !ref.isSameTarget(level));
    }

    /** Drops every loaded display's bindings to the block at pos in the level (it was broken). */
    public static void invalidateBindingsAt(Level level, BlockPos pos) {
        for (ConnectedDisplayBlockEntity display : LOADED) {
            if (display.getLevel() == level) {
                display.bindings.values().removeIf(ref -> ref.matches(level, pos));
                display.iffTransponderBindings.removeIf(ref -> ref.matches(level, pos));
            }
        }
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
