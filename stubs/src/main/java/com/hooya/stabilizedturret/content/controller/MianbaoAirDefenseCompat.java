// Stand-in for the fire-control mod's MianbaoAirDefenseCompat: the pack's air-defence launchers (their slot 0 holds the
// rounds), where a round leaves them and which entities are its air-defence missiles.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public final class MianbaoAirDefenseCompat {
    private MianbaoAirDefenseCompat() {
    }

    /** Whether the block is one of the pack's air-defence launchers. */
    public static boolean isLauncher(BlockState state) {
        ResourceLocation id = state == null ? null : BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && "mianbaos_modernwarfare".equals(id.getNamespace()) && id.getPath().contains("antiair");
    }

    public static int getAmmoCount(Level level, BindingRef launcher) {
        return LauncherSlot.count(level, launcher);
    }

    /** Whether the launcher holds an ordinary (portable) air-defence round. */
    public static boolean hasOrdinaryRound(Level level, BindingRef launcher) {
        ItemStack stack = LauncherSlot.stack(level, launcher);
        ResourceLocation id = stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && "portableantiairmissile".equals(id.getPath());
    }

    /**
     * Fires one of the pack's own air-defence rounds for the controller: it leaves the launcher's slot 0. A launcher
     * holding the portable round is not fired here: false, the round stays.
     */
    public static boolean fireOne(Level level, BindingRef launcher, StabilizerControllerBlockEntity controller) {
        return !hasOrdinaryRound(level, launcher) && LauncherSlot.takeOne(level, launcher);
    }

    public static boolean fireOne(Level level, BindingRef launcher) {
        return fireOne(level, launcher, null);
    }

    /** The launcher's facing as a unit vector. */
    public static Vec3 getLauncherDirection(Level level, BindingRef launcher) {
        Direction facing = Direction.UP;
        if (level != null && launcher != null) {
            BlockState state = level.getBlockState(launcher.pos());
            if (state.hasProperty(BlockStateProperties.FACING)) facing = state.getValue(BlockStateProperties.FACING);
            else if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        return new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
    }

    /** Where a round leaves the launcher: a block out from its centre along its facing. */
    public static Vec3 getLauncherMuzzlePosition(Level level, BindingRef launcher) {
        return launcher == null ? null : Vec3.atCenterOf(launcher.pos()).add(getLauncherDirection(level, launcher));
    }

    /** Squared distance from the launcher's muzzle to the entity. */
    public static double getLauncherSpawnDistanceSqr(Level level, BindingRef launcher, Entity missile) {
        Vec3 muzzle = getLauncherMuzzlePosition(level, launcher);
        return muzzle == null || missile == null ? Double.MAX_VALUE : missile.position().distanceToSqr(muzzle);
    }

    public static boolean isMissileType(EntityType<?> type) {
        ResourceLocation id = type == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id != null && "mianbaos_modernwarfare".equals(id.getNamespace()) && id.getPath().contains("antiairmissile");
    }

    public static boolean isMissile(Entity entity) {
        return entity != null && isMissileType(entity.getType());
    }

    public static boolean isHighSpeedMissile(Entity entity) {
        ResourceLocation id = entity == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return isMissile(entity) && !id.getPath().startsWith("portable");
    }

    /** The blast strength of the pack's own air-defence warhead. */
    public static float nativeExplosionStrength(Entity entity) {
        return 4.0F;
    }
}
