// Stand-in for the fire-control mod's MianbaoMissileCompat: knows the missile launcher blocks and reads and writes a
// missile's velocity in world space (out of the sub-level that carries it).
package com.hooya.stabilizedturret.content.controller;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public final class MianbaoMissileCompat {
    private MianbaoMissileCompat() {
    }

    /** Whether the block is one of the pack's missile launchers, by its registry name. */
    public static boolean isLauncher(BlockState state) {
        ResourceLocation id = state == null ? null : BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && "mianbaos_modernwarfare".equals(id.getNamespace()) && id.getPath().contains("launcher");
    }

    private static final java.util.Map<Entity, Long> NATIVE_TICKS =
        java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** The fire-control mod's note that a missile's own guidance ran this tick. */
    public static void noteNativeMissileTick(Entity missile) {
        if (missile != null && missile.level() != null) NATIVE_TICKS.put(missile, missile.level().getGameTime());
    }

    /** Moves the missile by its motion once this tick when its own tick did not run. */
    public static void advanceIfNativeTickMissed(Entity missile) {
        if (missile == null || missile.level() == null) return;
        Long noted = NATIVE_TICKS.get(missile);
        if (noted != null && noted == missile.level().getGameTime()) return;
        missile.setPos(missile.position().add(missile.getDeltaMovement()));
        noteNativeMissileTick(missile);
    }

    /** Whether the entity is a guided missile the controller steers. */
    public static boolean isGuidedMissile(Entity entity) {
        return entity != null && isGuidedMissileType(entity.getType());
    }

    /** Whether the type is a guided missile; the stand-in knows none of its own. */
    public static boolean isGuidedMissileType(EntityType<?> type) {
        return false;
    }

    /** Where the launcher's missiles appear: the centre of its block, in the world. */
    public static Vec3 getLauncherMuzzlePosition(net.minecraft.world.level.Level level, BindingRef launcher) {
        return launcher.worldCenter(level);
    }

    /** The way the launcher faces (north when its block has no facing). */
    public static Vec3 getLauncherDirection(net.minecraft.world.level.Level level, BindingRef launcher) {
        BlockState state = level.getBlockState(launcher.pos());
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
            ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        return new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
    }

    /** The squared distance from the rider to where the launcher's missiles appear. */
    public static double getLauncherSpawnDistanceSqr(net.minecraft.world.level.Level level, BindingRef launcher,
                                                     Entity rider) {
        return rider.position().distanceToSqr(getLauncherMuzzlePosition(level, launcher));
    }

    /** Rounds in the launcher's slot 0. */
    public static int getAmmoCount(net.minecraft.world.level.Level level, BindingRef launcher) {
        return LauncherSlot.count(level, launcher);
    }

    /** Fires the launcher: one round leaves its slot 0; false when it holds none. */
    public static boolean fireOne(net.minecraft.world.level.Level level, BindingRef launcher) {
        return LauncherSlot.takeOne(level, launcher);
    }

    public static Vec3 getWorldPosition(Entity missile) {
        return Sable.HELPER.projectOutOfSubLevel(missile.level(), missile.position());
    }

    /** The server level at the root of the missile's level: its own here, as no level is nested. */
    public static net.minecraft.server.level.ServerLevel getRootServerLevel(Entity missile) {
        return missile != null && missile.level() instanceof net.minecraft.server.level.ServerLevel server ? server : null;
    }

    public static Vec3 getWorldVelocity(Entity missile) {
        SubLevel subLevel = Sable.HELPER.getContaining(missile);
        Vec3 motion = missile.getDeltaMovement();
        return subLevel == null ? motion : subLevel.logicalPose().transformNormal(motion);
    }

    public static void setWorldVelocity(Entity missile, Vec3 velocity) {
        SubLevel subLevel = Sable.HELPER.getContaining(missile);
        missile.setDeltaMovement(subLevel == null ? velocity : subLevel.logicalPose().transformNormalInverse(velocity));
    }
}
