package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;
import com.cytalix.firecontrolcompat.entity.InfraredMissileEntity;
import com.cytalix.firecontrolcompat.laser.LaserSpots;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * The launchers and racks that carry this mod's rounds: what their slot 0 holds, where their muzzle is, where a
 * round leaving them goes, and the laser lock an IR-ATGM rack fires on.
 */
public final class BeamMissileCompat {
    /** Gap between two on-screen "no lock" notices at one rack. */
    private static final long REFUSAL_QUIET_MILLIS = 3000L;
    /** How far in front of the launcher's centre a round leaves it. */
    private static final double MUZZLE_OFFSET = 1.0D;

    private static final Map<BlockPos, Long> LAST_REFUSAL = new ConcurrentHashMap<>();

    private BeamMissileCompat() {
    }

    /** An IR-ATGM rack's lock: the painted point and what painted it. */
    public record Lock(Vec3 point, String detail) {
    }

    private static Container container(LevelAccessor level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof Container box && box.getContainerSize() > 0 ? box : null;
    }

    /** The rack's slot 0, or null without a container there. */
    public static ItemStack atgmSlotStack(LevelAccessor level, BlockPos pos) {
        Container box = container(level, pos);
        return box == null ? null : box.getItem(0);
    }

    /** Writes the rack's slot 0; false without a container there. */
    public static boolean setAtgmSlot(LevelAccessor level, BlockPos pos, ItemStack stack) {
        Container box = container(level, pos);
        if (box == null) {
            return false;
        }
        box.setItem(0, stack == null ? ItemStack.EMPTY : stack);
        level.getBlockEntity(pos).setChanged();
        return true;
    }

    /** IR-ATGM rounds in the rack's slot 0. */
    public static int irAtgmRounds(LevelAccessor level, BlockPos pos) {
        ItemStack stack = atgmSlotStack(level, pos);
        return stack != null && !stack.isEmpty() && stack.getItem() == BeamMissileRegistry.IR_ATGM.get()
                ? stack.getCount() : 0;
    }

    public static String blockIdAt(LevelAccessor level, BlockPos pos) {
        if (level == null || pos == null) {
            return "-";
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        return id == null ? "-" : id.toString();
    }

    /** The way the launcher faces: its facing property, north without one. */
    public static Direction facing(LevelAccessor level, BlockPos pos) {
        if (level == null || pos == null) {
            return Direction.NORTH;
        }
        BlockState state = level.getBlockState(pos);
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.getValue(BlockStateProperties.FACING);
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        return Direction.NORTH;
    }

    /**
     * The laser spot an IR-ATGM rack fires on: the spot painted with the laser code of the computer the rack is bound
     * to, else a spot near the rack, within the ATGM's lock range of the muzzle; null without an unblocked spot.
     */
    public static Lock irAtgmLock(LevelAccessor level, BlockPos rack, Vec3 muzzle) {
        if (!(level instanceof Level raw) || rack == null || muzzle == null) {
            return null;
        }
        Vec3 from = SubLevelPositions.worldPosition(raw, muzzle);
        int code = LaserSpots.codeForRack(raw, rack);
        LaserSpots.Spot spot = code == 0 ? null : LaserSpots.find(code, from, IrAtgm.LOCK_RANGE);
        if (spot == null || spot.position() == null || spot.blocked()) {
            spot = IrAtgm.paintedSpot(raw, rack, from);
        }
        return spot == null ? null : new Lock(spot.position(), "laser code=" + spot.code());
    }

    /** Whether a refused lock at this rack should be told: not when one was told in the last three seconds. */
    public static boolean lockRefusalIsNews(BlockPos rack) {
        if (rack == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_REFUSAL.get(rack);
        if (last != null && now - last < REFUSAL_QUIET_MILLIS) {
            return false;
        }
        LAST_REFUSAL.put(rack.immutable(), now);
        return true;
    }

    public static String lockName(Lock lock) {
        return lock == null ? "none" : "laser";
    }

    public static Object spawnUuid(Entity entity) {
        return entity == null ? "-" : entity.getUUID();
    }

    public static Object spawnedTick(Entity entity) {
        return entity == null || entity.level() == null ? "-" : entity.level().getGameTime();
    }

    /** The world velocity of whatever carries the block (an aircraft), zero on the ground. */
    public static Vec3 carrierVelocityAt(ServerLevel level, BlockPos pos) {
        try {
            Vec3 velocity = MianbaoAircraftCompat.carrierVelocityAtPoint(level, BindingRef.capture(level, pos),
                    Vec3.atCenterOf(pos));
            return velocity == null ? Vec3.ZERO : velocity;
        } catch (RuntimeException | LinkageError e) {
            return Vec3.ZERO;
        }
    }

    /**
     * Spawns a round of the type at the muzzle (in the rack's space), flying out along the rack's facing in world
     * space at the speed, plus the carrier's velocity. An infrared round given a target is armed on it. Returns the
     * round once it is in the world, else null.
     */
    public static Entity spawnBeamMissileAtWorldMuzzle(ServerLevel level, BlockPos rack, Vec3 muzzle, Direction facing,
                                                       float speed, EntityType<?> type, Vec3 carrierVelocity,
                                                       Vec3 target) {
        if (level == null || rack == null || muzzle == null || facing == null || type == null) {
            return null;
        }
        Entity round = type.create(level);
        if (round == null) {
            return null;
        }
        Vec3 centre = Vec3.atCenterOf(rack);
        Vec3 out = SubLevelPositions.worldPosition(level, centre.add(facing.getStepX(), facing.getStepY(), facing.getStepZ()))
                .subtract(SubLevelPositions.worldPosition(level, centre));
        if (out.lengthSqr() < 1.0E-8D) {
            out = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        }
        Vec3 at = SubLevelPositions.worldPosition(level, muzzle);
        round.setPos(at.x, at.y, at.z);
        Vec3 velocity = out.normalize().scale(speed).add(carrierVelocity == null ? Vec3.ZERO : carrierVelocity);
        round.setDeltaMovement(velocity);
        if (round instanceof BeamRidingMissileEntity missile) {
            missile.markLaunchSource(rack);
            markLaunchSubLevel(missile, level, rack);
        }
        if (round instanceof InfraredMissileEntity infrared && target != null) {
            IrAtgm.armAtgm(infrared, target);
        }
        return level.addFreshEntity(round) ? round : null;
    }

    /** Remembers on the round the sub-level that carries its launcher, if any. */
    public static void markLaunchSubLevel(BeamRidingMissileEntity missile, ServerLevel level, BlockPos pos) {
        if (missile == null || level == null || pos == null) {
            return;
        }
        SubLevel carrier = Sable.HELPER.getContaining(level, pos);
        if (carrier != null) {
            missile.firecontrolcompat$markLaunchSubLevel(carrier.getUniqueId());
        }
    }

    public static void playLaunchSound(LevelAccessor level, BlockPos pos, float volume, float pitch) {
        if (level instanceof Level raw && pos != null) {
            raw.playSound(null, pos, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.BLOCKS, volume, pitch);
        }
    }

    /** Whether a rack still holds a round in slot 0, so the round shown on its rail stays. */
    public static boolean rackKeepsItsRound(ServerLevel level, BlockPos pos) {
        ItemStack stack = atgmSlotStack(level, pos);
        return stack != null && !stack.isEmpty();
    }

    /** Where an air-defence launcher's round leaves it, in the launcher's space. */
    public static Vec3 antiAirMuzzle(ServerLevel level, BlockPos pos) {
        return muzzle(level, pos);
    }

    /** Where a missile launcher's round leaves it, in the launcher's space. */
    public static Vec3 missileLauncherMuzzle(Level level, BlockPos pos) {
        return muzzle(level, pos);
    }

    private static Vec3 muzzle(Level level, BlockPos pos) {
        Direction facing = facing(level, pos);
        return Vec3.atCenterOf(pos).add(facing.getStepX() * MUZZLE_OFFSET, facing.getStepY() * MUZZLE_OFFSET,
                facing.getStepZ() * MUZZLE_OFFSET);
    }

    private static boolean holdsInfrared(Level level, BindingRef launcher) {
        ItemStack stack = launcher == null ? null : atgmSlotStack(level, launcher.pos());
        return stack != null && !stack.isEmpty() && stack.getItem() == BeamMissileRegistry.INFRARED_MISSILE.get();
    }

    public static boolean hasIrAntiAirAmmo(ServerLevel level, BindingRef launcher) {
        return holdsInfrared(level, launcher);
    }

    public static boolean hasIrMissileLauncherAmmo(Level level, BindingRef launcher) {
        return holdsInfrared(level, launcher);
    }

    /** Whether the launcher holds rounds other than infrared ones: beam riders. */
    public static boolean hasBeamAmmo(ServerLevel level, BindingRef launcher) {
        ItemStack stack = launcher == null ? null : atgmSlotStack(level, launcher.pos());
        return stack != null && !stack.isEmpty() && stack.getItem() != BeamMissileRegistry.INFRARED_MISSILE.get();
    }

    /** Whether the rack holds IR-ATGM rounds. */
    public static boolean isIrRackLoaded(Level level, BindingRef rack) {
        return rack != null && irAtgmRounds(level, rack.pos()) > 0;
    }
}
