/*
 * Stores one strike point per block entity in that entity's persistent NBT under namespaced keys.
 * A boolean flag marks the point as present, because coordinates absent from NBT would read back
 * as zero and look like a real point at the origin. set writes the flag and all three coordinates,
 * clear removes all four, and pointOf returns null unless the flag is present.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class StrikePoints {
    private static final String SET = "firecontrolcompat:StrikeSet";
    private static final String X = "firecontrolcompat:StrikeX";
    private static final String Y = "firecontrolcompat:StrikeY";
    private static final String Z = "firecontrolcompat:StrikeZ";

    private StrikePoints() {
    }

    public static void set(BlockEntity blockEntity, Vec3 point) {
        // A null entity or point leaves the stored data unchanged.
        if (blockEntity == null || point == null) return;
        CompoundTag data = blockEntity.getPersistentData();
        data.putBoolean(SET, true);
        data.putDouble(X, point.x);
        data.putDouble(Y, point.y);
        data.putDouble(Z, point.z);
        // Marks the block entity changed so that the new persistent data gets saved.
        blockEntity.setChanged();
    }

    public static void clear(BlockEntity blockEntity) {
        if (blockEntity == null) return;
        CompoundTag data = blockEntity.getPersistentData();
        data.remove(SET);
        data.remove(X);
        data.remove(Y);
        data.remove(Z);
        blockEntity.setChanged();
    }

    public static Vec3 pointOf(BlockEntity blockEntity) {
        if (blockEntity == null) return null;
        CompoundTag data = blockEntity.getPersistentData();
        // Coordinates are read only when the flag is true, so an unset entity yields null.
        return !data.getBoolean(SET) ? null : new Vec3(data.getDouble(X), data.getDouble(Y), data.getDouble(Z));
    }

    /**
     * Delegates to the BlockEntity overload through a cast.
     */
    public static Vec3 pointOf(StabilizerControllerBlockEntity controller) {
        return pointOf((BlockEntity) controller);
    }

    public static boolean isSet(BlockEntity blockEntity) {
        return blockEntity != null && blockEntity.getPersistentData().getBoolean(SET);
    }
}
