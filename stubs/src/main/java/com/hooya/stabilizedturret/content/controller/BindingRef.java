// Stand-in for the fire-control mod's BindingRef: a device bound to a controller, by position and optional sub-level.
package com.hooya.stabilizedturret.content.controller;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public record BindingRef(BlockPos pos, UUID subLevelId) {
    public static BindingRef of(BlockPos pos) {
        return new BindingRef(pos.immutable(), null);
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
