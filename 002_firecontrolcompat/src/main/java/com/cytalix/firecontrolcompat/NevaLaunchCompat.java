/*
 * Identifies the neva launcher block by its registry key and turns it into a missile launch on the
 * server. isNevaLauncher is the shared test for the other three methods. ammoCount reports one
 * round for a launcher block entity. resolveLauncher checks a turret binding, falling back to a
 * rebuilt air-defense launcher lookup. tryLaunch spawns the missile entity and removes the
 * launcher block once the missile is added, so a launcher holds a single round.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.cytalix.firecontrolcompat.entity.NevaAirDefenseMissileEntity;

import net.mcreator.myfirstmod.util.MissileGuidanceData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NevaLaunchCompat {
    private static final ResourceLocation NEVA_LAUNCHER_BLOCK = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "neva_launcher");

    private NevaLaunchCompat() {
    }

    public static boolean isNevaLauncher(BlockState state) {
        return state != null && NEVA_LAUNCHER_BLOCK.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /**
     * Returns 1 or 0 because a launcher holds one round; a null level or position, or no block
     * entity at the position, gives 0.
     */
    public static int ammoCount(LevelAccessor level, BlockPos pos) {
        if (level == null || pos == null) {
            return 0;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity != null && isNevaLauncher(blockEntity.getBlockState()) ? 1 : 0;
    }

    public static BlockEntity resolveLauncher(Level level, BindingRef ref) {
        if (level == null || ref == null) {
            return null;
        }
        BlockEntity candidate = ref.resolve(level);
        if (candidate == null) {
            candidate = ref.resolveRebuiltAirDefenseLauncher(level);
        }
        // A candidate is kept only when it is attached to a level and is still a neva launcher;
        // otherwise the result is null.
        return candidate != null && candidate.getLevel() != null && isNevaLauncher(candidate.getBlockState()) ? candidate : null;
    }

    public static boolean tryLaunch(LevelAccessor level, double x, double y, double z) {
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        // containing floors each coordinate, so (10.7, 64.2, -3.5) gives block (10, 64, -4).
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || !isNevaLauncher(blockEntity.getBlockState())) {
            return false;
        }
        NevaAirDefenseMissileEntity missile =
                BeamMissileRegistry.NEVA_TANSHE.get().create(serverLevel);
        if (missile == null) {
            return false;
        }
        missile.markLaunchSource(pos);
        BeamMissileCompat.markLaunchSubLevel(missile, serverLevel, pos);
        missile.setPos(x + 0.5D, y + 1.0D, z + 0.5D);
        missile.shoot(0.0D, 2.0D, 0.0D, 2.0F, 0.0F);
        missile.setBaseDamage(30.0D);
        missile.setSilent(true);
        // Guidance is copied while the launcher block is still in place, before removeBlock
        // further down clears that position.
        MissileGuidanceData.copyFromLauncher(level, pos, missile);
        boolean added = serverLevel.addFreshEntity(missile);
        // The block is removed only when the spawn succeeded, so a failed add leaves the round in
        // place; the sound and the log still run either way.
        if (added) {
            serverLevel.removeBlock(pos, false);
        }
        BeamMissileCompat.playLaunchSound(level, pos, 12.0F, 0.8F);
        FireControlCompat.LOGGER.info("[firecontrolcompat] neva missile fired added={} pos={} delta={} removed={}",
                added, missile.position(), missile.getDeltaMovement(), missile.isRemoved());
        return added;
    }
}
