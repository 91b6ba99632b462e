/*
 * Draws a trail for BeamRidingMissileEntity rounds whose registry id is
 * firecontrolcompat:ir_atgm_tanshe. emit works out a heading, places a flame point and a smoke
 * point behind the round, and has send deliver each batch to every player within 512 blocks. The
 * value returned is the total particle count across all receiving players, so it grows with the
 * number of players nearby. log writes a throttled status line and keeps its last-log tick in each
 * entity's persistent data, so the throttle applies per round rather than globally. If emission
 * throws, the failure is logged and 0 is returned.
 */
package com.cytalix.firecontrolcompat.missile;

import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.IrAtgm;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import java.util.Locale;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModParticleTypes;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Engine flame and smoke trail for the launched ir-atgm round. Particles are sent each call
 * to every player within range, placed behind the round along its heading.
 */
public final class MissileTrailParticles {

    /** Players farther than this from the emission point receive no particles. */
    private static final double VISIBLE_RANGE = 512.0D;

    /** Flame particles per send. */
    private static final int FLAME_COUNT = 2;

    /** Smoke particles per send. */
    private static final int SMOKE_COUNT = 2;

    /** Per-tick particle budget reported in the trail log. */
    public static final int MAX_PER_TICK = 4;

    /** Distance behind the round at which the flame is spawned. */
    private static final double NOZZLE_OFFSET = 0.8D;

    /**
     * Minimum ticks between two trail log lines for the same round.
     */
    private static final int LOG_TICKS = 20;

    private MissileTrailParticles() {
    }

    /** Only the firecontrolcompat:ir_atgm_tanshe entity gets a trail. */
    public static boolean isTrailRound(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            final ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            return key != null
                    && "firecontrolcompat".equals(key.getNamespace())
                    && "ir_atgm_tanshe".equals(key.getPath());
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static int emit(ServerLevel level, BeamRidingMissileEntity entity) {
        // A missing, removed or dead round emits nothing and returns 0.
        if (level == null || entity == null || entity.isRemoved() || !entity.isAlive()) {
            return 0;
        }
        if (!isTrailRound(entity)) {
            return 0;
        }
        try {
            final Vec3 position = entity.position();
            final Vec3 velocity = entity.getDeltaMovement();
            final double speed = velocity.length();
            // Heading from motion, or from the entity's rotation when it is (nearly) still.
            Vec3 forward = speed > 1.0E-6D
                    ? velocity.scale(1.0D / speed)
                    : Vec3.directionFromRotation(entity.getXRot(), entity.getYRot());
            // If the heading still has near-zero length, straight up is used so the offsets below
            // stay defined.
            if (forward.lengthSqr() < 1.0E-8D) {
                forward = new Vec3(0.0D, 1.0D, 0.0D);
            }
            // The flame sits 0.8 blocks behind the round and the smoke 1.25 blocks behind: a round
            // at (0,64,0) flying along +X puts the flame at (-0.8,64,0) and the smoke at
            // (-1.25,64,0).
            final Vec3 flameAt = position.subtract(forward.scale(NOZZLE_OFFSET));
            final Vec3 smokeAt = position.subtract(forward.scale(NOZZLE_OFFSET + 0.45D));
            final ParticleOptions flame = MianbaosModernwarfareModParticleTypes.ROCKETMISSILETRAIL_3.get();
            final ParticleOptions smoke = MianbaosModernwarfareModParticleTypes.NEWSMOKE_2.get();
            int emitted = 0;
            // Flame gets a tight 0.02 spread with speed 0.05, while smoke spreads wider at 0.16
            // with speed 0.02.
            emitted += send(level, flameAt, flame, FLAME_COUNT, 0.02D, 0.05D, forward);
            emitted += send(level, smokeAt, smoke, SMOKE_COUNT, 0.16D, 0.02D, forward);
            // log receives the configured per-send counts, not the totals that were delivered.
            log(entity, FLAME_COUNT, SMOKE_COUNT, speed);
            return emitted;
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("ir-atgm trail: emit failed: {}", String.valueOf(t));
            return 0;
        }
    }

    private static int send(ServerLevel level,
                            Vec3 at,
                            ParticleOptions type,
                            int count,
                            double spread,
                            double speed,
                            Vec3 forward) {
        int sent = 0;
        for (ServerPlayer player : level.players()) {
            // Compares squared distances, so no square root is needed; the limit is 512 squared,
            // which is 262144.
            if (player == null || player.distanceToSqr(at.x, at.y, at.z) > VISIBLE_RANGE * VISIBLE_RANGE) {
                continue;
            }
            // Targets this single player with the force flag set, and scales speed by 0.1, so the
            // flame moves at 0.005 and the smoke at 0.002.
            level.sendParticles(player, type, true,
                    at.x, at.y, at.z, count, spread, spread, spread, speed * 0.1D);
            // Adds count once per receiving player, so two players in range of the flame point add
            // 4.
            sent += count;
        }
        return sent;
    }

    private static void log(BeamRidingMissileEntity entity, int flame, int smoke, double speed) {
        final long now;
        try {
            now = entity.level().getGameTime();
        } catch (Throwable ignored) {
            return;
        }
        // getLong yields 0 when the key is absent, so a round that has never been logged passes
        // the check below.
        final long last = entity.getPersistentData().getLong("firecontrolcompat:trail_log_tick");
        // At most one line per 20 ticks per round: a round logged at tick 500 logs again only at
        // tick 520 or later.
        if (last != 0L && now - last < LOG_TICKS) {
            return;
        }
        entity.getPersistentData().putLong("firecontrolcompat:trail_log_tick", now);
        // Phase stays "cruise" when IrAtgm.phaseOf returns null or throws.
        String phase = "cruise";
        try {
            final var p = IrAtgm.phaseOf(entity);
            if (p != null) {
                phase = String.valueOf(p);
            }
        } catch (Throwable ignored) {
        }
        // mode shows "math" when the math table also holds this entity and "entity" otherwise.
        FireControlCompat.LOGGER.info(
                "ir-atgm trail: smoke={} flame={} phase={} per-tick={} speed={} mode={} at={}",
                smoke,
                flame,
                phase,
                MAX_PER_TICK,
                String.format(Locale.ROOT, "%.2f", speed),
                MathMissileMirror.contains(entity)
                        ? "math"
                        : "entity",
                entity.position());
    }
}
