/*
 * A slow-falling submunition ejected by the sensor-fuzed round. On the server it rewrites its
 * velocity before each arrow tick, blending from its ejection velocity into a steady descent over
 * EJECT_TICKS. It is discarded on touching the ground or after MAX_LIFETIME_TICKS. From tick 10,
 * every 4 ticks, it searches for the nearest other sub-level within reach of a downward cone that
 * is not mostly roofed over. When it finds one, it fires an incendiary APDS dart at the centre of
 * that sub-level's bounds and removes itself, showing a block-safe burst only if a player is near.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.munitions.ShellExplosion;

public class SensorFuzedSubmunition extends AbstractArrow implements ItemSupplier {
    private static final double SCAN_DEPTH = 8.0D;
    private static final double SCAN_COSINE = Math.cos(Math.toRadians(75.0D));
    private static final double DESCENT_SPEED = 0.1D;
    private static final double DART_SPEED = 17.0D;
    private static final int EJECT_TICKS = 10;
    private static final int MAX_LIFETIME_TICKS = 300;
    private static final float BURST_POWER = 1.5F;
    private static final int SCAN_INTERVAL = 4;
    private static final double BURST_VISIBLE_RANGE = 128.0D;
    private static final double SKY_DEPTH = 32.0D;
    private static final double PROBE_INSET = 0.25D;
    private static final double HIDDEN_SHARE = 0.66D;

    private Vec3 ejectVelocity = Vec3.ZERO;
    private UUID launchSubLevelId;

    public SensorFuzedSubmunition(EntityType<? extends SensorFuzedSubmunition> type, Level level) {
        super(type, level);
        // Gravity is off because sink sets the vertical speed directly each tick.
        setNoGravity(true);
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
        setPickupItemStack(new ItemStack(CbcModernWarfareCompat.SFM_SUBMUNITION.get()));
    }

    public void markEjection(Vec3 velocity, UUID subLevelId) {
        // A null or non-finite velocity becomes zero, so the submunition simply descends.
        this.ejectVelocity = velocity != null && isFinite(velocity) ? velocity : Vec3.ZERO;
        this.launchSubLevelId = subLevelId;
    }

    @Override
    public void tick() {
        // Sink runs before the arrow tick, so this tick's movement uses the blended velocity.
        if (!level().isClientSide()) sink();
        super.tick();
        if (level().isClientSide()) return;

        if (inGround || onGround() || this.tickCount > MAX_LIFETIME_TICKS) {
            discard();
            return;
        }

        // Scans happen at ticks 10, 14, 18 and so on, after the ejection blend has ended.
        if (this.tickCount >= EJECT_TICKS && (this.tickCount - EJECT_TICKS) % SCAN_INTERVAL == 0) {
            Vec3 target = findStructureBelow();
            if (target != null) {
                fireDart(target);
                discard();
            }
        }
    }

    private void sink() {
        // sinkFactor falls from 1 at tick 0 to 0 at tick 10. At tick 5 with an eject y of 0.16,
        // the vertical speed is 0.16*0.5 - 0.1*0.5 = 0.03; from tick 10 on it is -0.1, with no
        // horizontal drift.
        double sinkFactor = Math.max(0.0D, 1.0D - this.tickCount / (double) EJECT_TICKS);
        double verticalSpeed = ejectVelocity.y * sinkFactor - DESCENT_SPEED * (1.0D - sinkFactor);
        setDeltaMovement(ejectVelocity.x * sinkFactor, verticalSpeed, ejectVelocity.z * sinkFactor);
    }

    /** Picks the nearest visible sub-level in the downward scan cone, other than the launch sub-level. */
    private Vec3 findStructureBelow() {
        SubLevelContainer container = SubLevelContainer.getContainer(this.level());
        if (container == null) return null;

        Vec3 origin = position();
        Vec3 down = new Vec3(0.0D, -1.0D, 0.0D);
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;

        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved()) continue;
            // The launch sub-level is excluded, so the dart is never aimed at the structure that
            // fired the round.
            if (launchSubLevelId != null && launchSubLevelId.equals(subLevel.getUniqueId())) continue;
            AABB aabb = worldBounds(subLevel);
            if (aabb == null || !isFinite(aabb.getCenter())) continue;

            Vec3 closest = closestPoint(aabb, origin);
            Vec3 offset = closest.subtract(origin);
            double distance = offset.length();
            // The distance is measured to the nearest point of the box, not to its centre, so
            // large structures count as soon as any edge is within 8 blocks.
            if (distance > SCAN_DEPTH) continue;
            // SCAN_COSINE is cos 75°, so the nearest point must lie within 75° of straight down;
            // when the origin is inside or touching the box, the angle test is skipped.
            if (distance > 1.0E-4D && offset.normalize().dot(down) < SCAN_COSINE) continue;
            // The raycasts for visibility run only for boxes closer than the current best, and the
            // aim point is the box centre.
            if (distance < bestDistance && visible(aabb)) {
                bestDistance = distance;
                best = aabb.getCenter();
            }
        }

        return best;
    }

    /** Visible unless most probes have a block above them; fluids do not cover. */
    private boolean visible(AABB aabb) {
        // Each of the 10 probes casts a ray 32 blocks up against collision shapes. The box counts
        // as visible while fewer than 6.6 are blocked, so 6 blocked probes still pass and 7 fail.
        Vec3[] probes = probes(aabb);
        int blocked = 0;
        for (Vec3 probe : probes) {
            Vec3 sky = probe.add(0.0D, SKY_DEPTH, 0.0D);
            BlockHitResult hit = level().clip(new ClipContext(
                    probe,
                    sky,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    (Entity) null));
            if (hit.getType() == HitResult.Type.BLOCK) blocked++;
        }
        return blocked < probes.length * HIDDEN_SHARE;
    }

    /**
     * The probes are a 3×3 grid over the top face, inset by 0.25 and set 0.25 below the top, plus
     * the box centre, which makes 10 points to fill the array.
     */
    private static Vec3[] probes(AABB aabb) {
        double minX = aabb.minX + PROBE_INSET;
        double maxX = aabb.maxX - PROBE_INSET;
        double minZ = aabb.minZ + PROBE_INSET;
        double maxZ = aabb.maxZ - PROBE_INSET;
        double y = aabb.maxY - PROBE_INSET;
        double midX = (minX + maxX) * 0.5D;
        double midZ = (minZ + maxZ) * 0.5D;
        Vec3[] result = new Vec3[10];
        int index = 0;
        for (int xi = 0; xi < 3; xi++) {
            for (int zi = 0; zi < 3; zi++) {
                double x = xi == 0 ? minX : xi == 1 ? midX : maxX;
                double z = zi == 0 ? minZ : zi == 1 ? midZ : maxZ;
                result[index++] = new Vec3(x, y, z);
            }
        }
        result[index] = aabb.getCenter();
        return result;
    }

    /** True when any player is within visible range of the burst. */
    private static boolean burstIsWatched(ServerLevel level, Vec3 burst) {
        // Squared distances avoid a square root, and a player exactly at 128 blocks does not
        // count.
        double range2 = BURST_VISIBLE_RANGE * BURST_VISIBLE_RANGE;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(burst.x, burst.y, burst.z) < range2) return true;
        }
        return false;
    }

    private void fireDart(Vec3 target) {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        IncendiaryApdsMediumcannonProjectile dart =
                CbcModernWarfareCompat.INCENDIARY_APDS_MEDIUMSHELL.get().create(serverLevel);
        if (dart == null) return;

        Vec3 pos = position();
        // The burst is only shown when a player is close enough to see it; it breaks no blocks.
        if (burstIsWatched(serverLevel, pos)) {
            CreateBigCannons.handleCustomExplosion(serverLevel, new ShellExplosion(
                    serverLevel,
                    null,
                    null,
                    pos.x,
                    pos.y,
                    pos.z,
                    BURST_POWER,
                    0.0F,
                    false,
                    Explosion.BlockInteraction.KEEP));
        }

        Vec3 direction = target.subtract(pos);
        // If the target coincides with the submunition, the dart is aimed straight down instead of
        // normalizing a zero vector.
        if (direction.lengthSqr() < 1.0E-8D) direction = new Vec3(0.0D, -1.0D, 0.0D);
        direction = direction.normalize();
        dart.setPos(pos.x, pos.y, pos.z);
        // The dart leaves at 17 blocks per tick, with its orientation matched to its flight
        // direction.
        dart.setDeltaMovement(direction.scale(DART_SPEED));
        dart.hasImpulse = true;
        dart.setOrientation(direction);
        serverLevel.addFreshEntity(dart);
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack(CbcModernWarfareCompat.SFM_SUBMUNITION.get());
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(CbcModernWarfareCompat.SFM_SUBMUNITION.get());
    }

    private static AABB worldBounds(SubLevel subLevel) {
        try {
            // Any exception or non-finite centre gives null, and the scan then skips that
            // sub-level.
            AABB aabb = subLevel.boundingBox().toMojang();
            return aabb == null || !isFinite(aabb.getCenter()) ? null : aabb;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Vec3 closestPoint(AABB aabb, Vec3 point) {
        // Clamping each axis to the box gives its nearest point; a point inside the box returns
        // itself, which gives a distance of 0.
        return new Vec3(
                Mth.clamp(point.x, aabb.minX, aabb.maxX),
                Mth.clamp(point.y, aabb.minY, aabb.maxY),
                Mth.clamp(point.z, aabb.minZ, aabb.maxZ));
    }

    private static boolean isFinite(Vec3 vec) {
        return Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }
}
