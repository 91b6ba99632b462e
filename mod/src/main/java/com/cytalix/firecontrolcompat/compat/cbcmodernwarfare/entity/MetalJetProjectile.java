/*
 * Models a short-lived, fast, heavy incendiary round, thrown by a detonating HEAP round. spawnFrom
 * checks its inputs, moves the start point out of a sub-level into world space, and launches the
 * jet along the normalized direction at JET_SPEED with a spawn flash. Each server tick runs the
 * inherited tick, discards the jet after MAX_LIFETIME_TICKS and emits a trail scaled to its speed.
 * An impact first lays a few fire blocks next to the hit face and ignites nearby entities, then
 * defers to the parent. A direct entity hit also ignites that entity.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity;

import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;

import dev.ryanhcode.sable.Sable;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;

import riftyboi.cbcmodernwarfare.index.CBCModernWarfareItem;

/**
 * Molten metal jet thrown by a detonating heat round. It flies fast for a
 * short time and sets fire to blocks and entities around its impact point.
 */
public class MetalJetProjectile extends IncendiaryApdsMediumcannonProjectile {
    /**
     * Speed in blocks per tick that the jet is launched with.
     */
    public static final double JET_SPEED = 140.0;
    public static final float JET_MASS = 30.0f;
    /**
     * Constant downward acceleration that getForces returns each tick.
     */
    private static final double JET_GRAVITY = 0.03;
    /**
     * The jet is discarded on the first server tick whose tickCount exceeds this value, which is
     * tick 41.
     */
    private static final int MAX_LIFETIME_TICKS = 40;
    /**
     * Upper limit on the trail spacing unit, so a fast jet does not spread its particles over its
     * whole per-tick travel.
     */
    private static final double TRAIL_STEP_BLOCKS = 35.0;
    private static final float IGNITE_SECONDS = 8.0f;
    /**
     * Half-size of the cube, centred on the impact point, in which entities are ignited, giving a
     * 3x3x3 block box.
     */
    private static final double IGNITE_RADIUS = 1.5;
    /**
     * At most this many fire blocks are laid around a block hit.
     */
    private static final int MAX_FIRES = 3;
    /**
     * Running total of fire blocks placed over the jet's life. It feeds only the impact log, so it
     * can exceed the count for a single hit.
     */
    private int firecontrolcompat$firesLaid;

    public MetalJetProjectile(EntityType<? extends MetalJetProjectile> type,
                              Level level) {
        super(type, level);
        setTracer(true);
    }

    @Nullable
    public static MetalJetProjectile spawnFrom(
            Level level, Position from, Vec3 direction, @Nullable Entity owner) {
        // Rejects client calls and any missing, non-finite or near-zero direction, because
        // normalizing such a direction would give no usable heading. The caller then gets null.
        if (level == null || level.isClientSide() || from == null
                || direction == null || !isFinite(direction)
                || direction.lengthSqr() < 1.0e-6) {
            return null;
        }
        MetalJetProjectile jet = CbcModernWarfareCompat.METAL_JET.get().create(level);
        if (jet == null) {
            FireControlCompat.LOGGER.info(
                "[firecontrolcompat] metal-jet NOT created (entity type missing) at {}", from);
            return null;
        }
        Vec3 forward = direction.normalize();
        Vec3 source = new Vec3(from.x(), from.y(), from.z());
        // Move the source point out of a sub-level into world space.
        try {
            if (level instanceof ServerLevel serverLevel) {
                // If projection fails, throws, or gives a non-finite point, the unprojected source
                // is kept.
                Vec3 projected = Sable.HELPER.projectOutOfSubLevel(serverLevel, source);
                if (projected != null && isFinite(projected)) source = projected;
            }
        } catch (Throwable ignored) {
        }
        // Start slightly ahead of the detonation point.
        Vec3 spawn = source.add(forward.scale(0.75));
        jet.setPos(spawn.x, spawn.y, spawn.z);
        jet.setDeltaMovement(forward.scale(JET_SPEED));
        jet.hasImpulse = true;
        jet.setOrientation(forward);
        if (owner != null) jet.setOwner(owner);
        // The flash is sent at the spawn point just before the entity is added.
        firecontrolcompat$flash(level, spawn);
        level.addFreshEntity(jet);
        FireControlCompat.LOGGER.info(
            "[firecontrolcompat] metal-jet spawn from={} at={} dir={} speed={} mass={} owner={}",
            source, spawn, forward, JET_SPEED, JET_MASS,
            owner == null ? "none" : owner.getType().toShortString());
        FireControlCompat.LOGGER.info(
            "[firecontrolcompat] metal-jet: mass={} speed={} tracer={} lifetime={} owner={}",
            String.format(Locale.ROOT, "%.1f", JET_MASS),
            String.format(Locale.ROOT, "%.1f", JET_SPEED), true,
            MAX_LIFETIME_TICKS,
            owner == null ? "none" : owner.getType().toShortString());
        return jet;
    }

    @Override
    public void tick() {
        // The inherited tick runs first, so the lifetime check and trail use the position after
        // this tick's movement.
        super.tick();
        if (level().isClientSide()) return;
        if (tickCount > MAX_LIFETIME_TICKS) {
            discard();
            return;
        }
        firecontrolcompat$trail();
    }

    private void firecontrolcompat$trail() {
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 pos = position();
        Vec3 dir = getOrientation().normalize();
        // Example: at speed 140 the step is capped at 35, so flames appear 12.25, 22.75 and 33.25
        // blocks behind along the orientation. At speed 10 they appear 3.5, 6.5 and 9.5 blocks
        // behind.
        double step = Math.min(TRAIL_STEP_BLOCKS, getDeltaMovement().length());
        for (int i = 0; i < 3; i++) {
            Vec3 point = pos.subtract(dir.scale(step * (0.35 + 0.30 * i)));
            level.sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z,
                1, 0.02, 0.02, 0.02, 0.01);
        }
        // A point 0.6 blocks behind alternates between smoke on even ticks and an end-rod spark on
        // odd ticks.
        Vec3 smoke = pos.subtract(dir.scale(0.6));
        if (tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, smoke.x, smoke.y,
                smoke.z, 1, 0.02, 0.02, 0.02, 0.01);
        } else {
            level.sendParticles(ParticleTypes.END_ROD, smoke.x, smoke.y,
                smoke.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static void firecontrolcompat$flash(Level level, Vec3 pos) {
        if (!(level instanceof ServerLevel server)) return;
        server.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z,
            10, 0.12, 0.12, 0.12, 0.03);
        server.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z,
            6, 0.10, 0.10, 0.10, 0.05);
    }

    protected Vec3 getForces(Vec3 pos, Vec3 velocity) {
        // Ignores position and velocity: the only force is the fixed gravity, with no drag term.
        return new Vec3(0.0, -JET_GRAVITY, 0.0);
    }

    public float getProjectileMass() {
        return JET_MASS;
    }

    @Override
    protected boolean onImpact(HitResult result, AbstractCannonProjectile.ImpactResult impact,
                               ProjectileContext context) {
        // Fires and entity ignition happen before the parent handles the impact. The method
        // returns true whatever the parent reports.
        if (result != null) firecontrolcompat$ignitePoint(result);
        super.onImpact(result, impact, context);
        return true;
    }

    @Override
    protected boolean onHitEntity(Entity entity, ProjectileContext context) {
        boolean result = super.onHitEntity(entity, context);
        // On the server, an entity that is not fire-immune burns for IGNITE_SECONDS. The parent's
        // result is passed through unchanged.
        if (!level().isClientSide() && entity != null
                && !entity.fireImmune()) {
            if (entity instanceof LivingEntity living) {
                living.igniteForSeconds(IGNITE_SECONDS);
            } else {
                entity.igniteForSeconds(IGNITE_SECONDS);
            }
        }
        return result;
    }

    private void firecontrolcompat$ignitePoint(HitResult result) {
        if (level().isClientSide()) return;
        Level level = level();
        Vec3 point = result.getLocation();
        if (point != null && isFinite(point)) {
            int laid = 0;
            if (result instanceof BlockHitResult block) {
                Direction exposed = block.getDirection();
                BlockPos pos = block.getBlockPos();
                // The block in front of the struck face is tried first. The loop then tries the
                // four side neighbours, skipping the face direction and its opposite, and stops
                // once MAX_FIRES are laid, so at most one face fire plus two side fires.
                laid += firecontrolcompat$tryFire(pos.relative(exposed));
                for (Direction direction : Direction.values()) {
                    if (laid >= MAX_FIRES) break;
                    if (direction == exposed || direction == exposed.getOpposite()) continue;
                    laid += firecontrolcompat$tryFire(pos.relative(direction));
                }
            }
            // Also covers non-block hits, where no fire has been tried yet.
            if (laid == 0) {
                // Fall back to the impact point itself.
                laid += firecontrolcompat$tryFire(BlockPos.containing(point));
            }
        }
        double r = IGNITE_RADIUS;
        AABB box = new AABB(point.x - r, point.y - r, point.z - r,
            point.x + r, point.y + r, point.z + r);
        int ignited = 0;
        // Passing this jet as the excluded entity keeps it from igniting itself. Entities that are
        // not fire-immune within the box each burn for IGNITE_SECONDS.
        for (Entity entity : level.getEntities(this, box)) {
            if (entity != null && !entity.fireImmune()) {
                entity.igniteForSeconds(IGNITE_SECONDS);
                ignited++;
            }
        }
        FireControlCompat.LOGGER.info(
            "[firecontrolcompat] metal-jet hit at {} fires={} entities={} tick={}",
            point, firecontrolcompat$firesLaid, ignited, tickCount);
    }

    /**
     * Returns 1 when a fire block is placed and 0 otherwise, so callers can add the results to
     * count fires.
     */
    private int firecontrolcompat$tryFire(BlockPos position) {
        Level level = level();
        // Unloaded chunks and non-air blocks are skipped, so existing blocks are never replaced.
        if (position == null || !level.hasChunkAt(position)) return 0;
        if (!level.getBlockState(position).isAir()) return 0;
        // Fire is only placed where it has something to sit on.
        if (!BaseFireBlock.canBePlacedAt(level, position, Direction.UP)) return 0;
        level.setBlockAndUpdate(position, Blocks.FIRE.defaultBlockState());
        firecontrolcompat$firesLaid++;
        return 1;
    }

    @Override
    public ItemStack getItem() {
        return CBCModernWarfareItem.APDS_MEDIUMCANNON_ROUND.asStack();
    }

    /**
     * True only when no component is NaN or infinite.
     */
    private static boolean isFinite(Vec3 vector) {
        return Double.isFinite(vector.x)
            && Double.isFinite(vector.y)
            && Double.isFinite(vector.z);
    }
}
