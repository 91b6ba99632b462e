package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.entity.HeavyAirDefenseMissileEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Heavy air-defence silos: the silo head block holds its heavy rounds as the count {@code fcheavy} in its block
 * entity's persistent data and fires them straight up, one at a time.
 */
public final class HeavyAirDefenseCompat {
    /** Persistent-data key of the silo's heavy round count. */
    public static final String ROUNDS_KEY = "fcheavy";

    private HeavyAirDefenseCompat() {
    }

    /** Whether the block is a silo head: a block whose registry id names a silo. */
    public static boolean isSiloHead(BlockState state) {
        if (state == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && id.getPath().contains("silo");
    }

    /** Fires one heavy round straight up from the silo head at the position; true once it is in the world. */
    public static boolean tryLaunchSilo(LevelAccessor world, double x, double y, double z) {
        if (world == null || world.isClientSide() || !(world instanceof ServerLevel level)) {
            return false;
        }
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null || !isSiloHead(be.getBlockState())) {
            return false;
        }
        CompoundTag data = be.getPersistentData();
        double rounds = data.getDouble(ROUNDS_KEY);
        if (rounds < 1.0D) {
            return false;
        }
        HeavyAirDefenseMissileEntity round = BeamMissileRegistry.HEAVY_AA_TANSHE.get().create(level);
        if (round == null) {
            return false;
        }
        round.markLaunchSource(pos);
        BeamMissileCompat.markLaunchSubLevel(round, level, pos);
        round.setPos(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D);
        round.shoot(0.0D, 1.0D, 0.0D, 2.0F, 0.0F);
        round.setSilent(true);
        boolean added = level.addFreshEntity(round);
        if (added) {
            data.putDouble(ROUNDS_KEY, rounds - 1.0D);
            be.setChanged();
        }
        BeamMissileCompat.playLaunchSound(level, pos, 12.0F, 0.8F);
        FireControlCompat.LOGGER.info("[firecontrolcompat] heavy missile fired added={} silo={} left={}",
                added, pos, data.getDouble(ROUNDS_KEY));
        return added;
    }
}
