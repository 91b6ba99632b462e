// Stand-in for the fire-control mod's BindingRef: a device bound to a controller, by position and optional sub-level.
package com.hooya.stabilizedturret.content.controller;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public record BindingRef(BlockPos pos, UUID subLevelId) {
    public static BindingRef of(BlockPos pos) {
        return new BindingRef(pos.immutable(), null);
    }

    /** The device at pos, with the sub-level that carries it. */
    public static BindingRef capture(Level level, BlockPos pos) {
        SubLevel subLevel = level == null ? null : Sable.HELPER.getContaining(level, pos);
        return new BindingRef(pos.immutable(), subLevel == null ? null : subLevel.getUniqueId());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Pos", pos.asLong());
        if (subLevelId != null) tag.putUUID("SubLevel", subLevelId);
        return tag;
    }

    public static BindingRef loadTag(CompoundTag tag) {
        if (tag == null || !tag.contains("Pos")) return null;
        return new BindingRef(BlockPos.of(tag.getLong("Pos")), tag.hasUUID("SubLevel") ? tag.getUUID("SubLevel") : null);
    }

    /** The reference saved under key, or null. */
    public static BindingRef load(CompoundTag tag, String key) {
        return tag == null || !tag.contains(key) ? null : loadTag(tag.getCompound(key));
    }

    /** The bound block entity, looked up in the level, or null. */
    /**
     * The bound air-defence launcher when it was rebuilt into the sub-level the binding names (assembled onto a
     * structure): the block entity at the position in that sub-level's level, or null.
     */
    public BlockEntity resolveRebuiltAirDefenseLauncher(Level level) {
        if (level == null || subLevelId == null) return null;
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
            dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        dev.ryanhcode.sable.sublevel.SubLevel sub = container == null ? null : container.getSubLevel(subLevelId);
        return sub == null || sub.isRemoved() || sub.getLevel() == null ? null : sub.getLevel().getBlockEntity(pos);
    }

    public BlockEntity resolve(Level level) {
        return level == null ? null : level.getBlockEntity(pos);
    }

    /** True while something still stands at the bound position. */
    public boolean isSameTarget(Level level) {
        return level != null && (level.getBlockEntity(pos) != null || !level.getBlockState(pos).isAir());
    }

    /** Bindings keep no dimension here: each is taken to be in the controller's. */
    public boolean isInDimension(Level level) {
        return level != null;
    }

    /** The world position of the bound block's centre, projected out of its sub-level. */
    public Vec3 worldCenter(Level level) {
        return Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
    }

    /** Whether the entity (a seat) stands at the bound position. */
    public boolean matchesEntityPosition(Level level, Entity entity) {
        return entity != null && entity.blockPosition().equals(pos);
    }

    public boolean matches(Level level, BlockPos other) {
        return other != null && pos.equals(other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BindingRef b && b.pos.equals(pos) && Objects.equals(b.subLevelId, subLevelId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pos, subLevelId);
    }
}
