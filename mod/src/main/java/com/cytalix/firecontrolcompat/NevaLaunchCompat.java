package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.cytalix.firecontrolcompat.entity.NevaAirDefenseMissileEntity;
import com.cytalix.firecontrolcompat.missile.MathGuidedMissiles;

import net.mcreator.myfirstmod.util.MissileGuidanceData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Neva launcher support: detects the launcher block and fires one Neva air-defense missile
 * from it, handing the round to {@link MathGuidedMissiles}.
 */
public final class NevaLaunchCompat {
    private static final ResourceLocation NEVA_LAUNCHER_BLOCK =
        ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "neva_launcher");

    private NevaLaunchCompat() {
    }

    public static boolean isNevaLauncher(BlockState state) {
        return state != null && NEVA_LAUNCHER_BLOCK.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /** 1 if a Neva launcher block entity sits at the position, else 0. */
    public static int ammoCount(LevelAccessor level, BlockPos pos) {
        // At most 1: each launcher block holds a single round and is removed once it fires.
        BlockEntity be = level == null || pos == null ? null : level.getBlockEntity(pos);
        return be != null && isNevaLauncher(be.getBlockState()) ? 1 : 0;
    }

    /** Resolves the bound Neva launcher, falling back to the rebuilt air-defense launcher lookup. */
    public static BlockEntity resolveLauncher(Level level, BindingRef launcherRef) {
        if (level == null || launcherRef == null) {
            return null;
        }
        // Whichever lookup finds it, the result is kept only if it is a Neva launcher with a
        // level.
        BlockEntity be = launcherRef.resolve(level);
        if (be == null) {
            be = launcherRef.resolveRebuiltAirDefenseLauncher(level);
        }
        return be != null && be.getLevel() != null && isNevaLauncher(be.getBlockState()) ? be : null;
    }

    /**
     * Fires one Neva missile from the launcher at the given position. The launcher block is
     * removed once the round has been added to the world.
     */
    public static boolean tryLaunch(LevelAccessor world, double x, double y, double z) {
        // Client worlds are refused before the ServerLevel check.
        if (world.isClientSide()) {
            return false;
        }
        if (!(world instanceof ServerLevel serverLevel)) {
            return false;
        }
        // BlockPos.containing floors each coordinate, so 10.7 selects block 10.
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockEntity be = world.getBlockEntity(pos);
        if (be == null || !isNevaLauncher(be.getBlockState())) {
            return false;
        }
        NevaAirDefenseMissileEntity projectile =
            BeamMissileRegistry.NEVA_TANSHE.get().create(serverLevel);
        if (projectile == null) {
            return false;
        }
        // Launch source and sub-level are marked before the round is added to the world.
        projectile.markLaunchSource(pos);
        BeamMissileCompat.markLaunchSubLevel(projectile, serverLevel, pos);
        // Offsets apply to the raw coordinates, not the floored position: x = 10 gives 10.5, but x
        // = 10.3 gives 10.8.
        projectile.setPos(x + 0.5, y + 1.0, z + 0.5);
        // Fired straight up at speed 2.0 with no spread.
        projectile.shoot(0.0, 2.0, 0.0, 2.0F, 0.0F);
        projectile.setBaseDamage(30);
        projectile.setSilent(true);
        // Copy the launcher's guidance data onto the round.
        MissileGuidanceData.copyFromLauncher(world, pos, projectile);
        // added is whatever MathGuidedMissiles.spawned returns when given the world's add result.
        boolean added = MathGuidedMissiles.spawned(projectile, serverLevel.addFreshEntity(projectile));
        if (added) {
            // One-shot launcher: the block goes once its round is in the world.
            serverLevel.removeBlock(pos, false);
        }
        // The sound plays even when the round was not added.
        BeamMissileCompat.playLaunchSound(world, pos, 12.0F, 0.8F);
        FireControlCompat.LOGGER.info(
            "[firecontrolcompat] neva missile fired added={} pos={} delta={} removed={}",
            added, projectile.position(), projectile.getDeltaMovement(), projectile.isRemoved());
        return added;
    }
}
