package com.cytalix.firecontrolcompat.compat.yuushya;

import com.hooya.stabilizedturret.content.cannon.compat.YuushyaShowMediumCannonBarrelBlock;
import com.hooya.stabilizedturret.registry.ModCbcContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredBlock;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlock;

/**
 * Support for show blocks acting as medium cannon barrels. See {@link YuushyaBigCannonCompat}.
 */
public final class YuushyaMediumCannonCompat {
    /**
     * NBT key under which the medium cannon barrel stores its behavior.
     */
    public static final String BEHAVIOR_TAG = "StabilizedTurretCannonBehavior";

    private YuushyaMediumCannonCompat() {
    }

    public static boolean isAvailable() {
        // Throwable is caught because a missing stabilized turret mod surfaces as a class loading
        // error, not an exception.
        try {
            return mediumBlock() != null;
        } catch (Throwable t) {
            // Missing classes or block: the medium barrel is unavailable.
            return false;
        }
    }

    public static boolean isBarrel(BlockState state) {
        Block medium = mediumBlock();
        return medium != null && state.is(medium);
    }

    public static Direction.Axis axisOf(BlockState state) {
        // Throws if the state lacks the medium CANNON_AXIS property; it is only called with medium
        // barrels.
        return state.getValue(YuushyaShowMediumCannonBarrelBlock.CANNON_AXIS);
    }

    public static BlockState withAxis(BlockState state, Direction.Axis axis) {
        return state.setValue(YuushyaShowMediumCannonBarrelBlock.CANNON_AXIS, axis);
    }

    /** The medium barrel in its default state, or {@code null} when the block is not registered. */
    public static BlockState defaultState() {
        Block medium = mediumBlock();
        return medium == null ? null : medium.defaultBlockState();
    }

    /**
     * Caller must have already checked {@link #isAvailable()}.
     */
    public static void onPlace(ServerLevel level, BlockPos pos) {
        // References the medium cannon class directly, so it must only run when that class is
        // loadable.
        MediumcannonBlock.onPlace(level, pos);
    }

    /**
     * Whether {@code neighbour} is a medium cannon block running along {@code direction} and able to
     * connect back towards it.
     */
    public static boolean runsAlong(BlockState neighbour, Direction direction) {
        try {
            // The catch turns a missing medium cannon class into "does not run along".
            if (!(neighbour.getBlock() instanceof MediumcannonBlock block)) {
                return false;
            }
            return block.getFacing(neighbour).getAxis() == direction.getAxis()
                    && block.canConnectToSide(neighbour, direction.getOpposite());
        } catch (Throwable t) {
            return false;
        }
    }

    private static Block mediumBlock() {
        DeferredBlock<?> deferred = ModCbcContent.YUUSHYA_SHOW_MEDIUM_CANNON_BARREL;
        // The deferred holder is null when the stabilized turret mod did not register the block.
        return deferred == null ? null : deferred.get();
    }
}
