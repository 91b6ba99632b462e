/*
 * Produces the impact effect of an infrared-guided missile on the server. detonate first runs the
 * anti-tank explosion procedure for the entity, then a small explosion that leaves blocks intact.
 * If that procedure throws, fallback plays both sounds, explodes at RADIUS with block interaction,
 * spawns the particle cloud and discards the entity. blastAt needs no entity and chains sounds, a
 * non-breaking explosion, the cloud and a shrapnel procedure, each in its own try so one failure
 * does not stop the rest. Each path logs a summary and stores its style name, which lastStyle
 * returns.
 */
package com.cytalix.firecontrolcompat;

import java.util.List;
import java.util.Locale;

import net.mcreator.myfirstmod.procedures.Antitankmissile1explodeProcedure;
import net.mcreator.myfirstmod.procedures.Explosionshrapnel2Procedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 红外锁定导弹的落点效果。
 *
 * <p>优先调用模组自带的 {@link Antitankmissile1explodeProcedure} 爆破包, 再补一次不破坏方块的
 * 小爆炸; 爆破包失败时原地爆一次 {@link #RADIUS} 半径的爆炸并补上粒子。
 * 粒子走 {@link ClientboundLevelParticlesPacket} 直发附近玩家, 没人收到时退回
 * {@link ServerLevel#sendParticles}。
 */
public final class AtgmBoom {

    private static final String PREFIX = "[firecontrolcompat] ";

    /** 独立爆破的半径。 */
    public static final float RADIUS = 2.6F;

    /** 爆破包本身的半径 (日志用)。 */
    public static final float PACK_RADIUS = 2.0F;

    /** 爆破包之后补的那次爆炸的半径。 */
    private static final float PACK_TOP_UP = 1.2F;

    /** 爆心粒子。 */
    public static final String PARTICLE = "mianbaos_modernwarfare:explosionsmall";

    public static final String SOUND_NEAR = "mianbaos_modernwarfare:missile_explode";

    public static final String SOUND_FAR = "mianbaos_modernwarfare:explode_far_sound3";

    /** cloud 包络: 横向半径与 y 高度。 */
    private static final int PARTICLE_RADIUS = 3;
    private static final int PARTICLE_HEIGHT = 6;

    /** 爆破包扔出的碎片数 (日志用)。 */
    private static final int SHRAPNEL = 2;

    private static String lastStyle = "";

    /**
     * A reach of 512 blocks, compared as 262144 against squared distances.
     */
    private static final double PARTICLE_REACH = 512.0;

    private AtgmBoom() {
    }

    /**
     * 让导弹实体在 {@code pos} 爆掉: 先走 {@link Antitankmissile1explodeProcedure} 再补一次小爆炸;
     * 爆破包失败时走 {@link #fallback}。返回爆破包是否成功。
     */
    public static boolean detonate(Entity entity, Vec3 pos, String cause, boolean lethal) {
        if (entity == null || pos == null) {
            return false;
        }
        final Level level = entity.level();
        // On the client side nothing happens and the method returns false. Only the server
        // explodes.
        if (level == null || level.isClientSide()) {
            return false;
        }
        boolean structural = false;
        try {
            // structural becomes true only if execute returns normally, and any throw sends
            // control to fallback. The return value reflects only this step, not topUp.
            Antitankmissile1explodeProcedure.execute(level, pos.x, pos.y, pos.z, entity);
            structural = true;
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("{}ir-atgm boom: the pack's explosion refused at {}: {}",
                    PREFIX, pos, String.valueOf(t));
        }
        if (!structural) {
            fallback(entity, pos);
        } else {
            // The top-up runs only after the procedure succeeded, because fallback already makes
            // its own explosion.
            topUp(level, pos);
        }
        report(structural ? "pack" : "fallback", cause, pos, lethal);
        return structural;
    }

    /** 爆破包之后补一次不破坏方块的小爆炸。 */
    private static void topUp(Level level, Vec3 pos) {
        try {
            // A radius of 1.2 with no fire and NONE interaction, so blocks are left intact. A
            // failure here is only logged.
            level.explode(null, pos.x, pos.y, pos.z, PACK_TOP_UP, false, Level.ExplosionInteraction.NONE);
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("{}ir-atgm boom: top-up refused at {}: {}",
                    PREFIX, pos, String.valueOf(t));
        }
    }

    /**
     * 不依赖实体的独立爆破: 音效 + 不破坏方块的 {@link #RADIUS} 爆炸 + 粒子 + 碎片。返回爆炸是否成功。
     */
    public static boolean blastAt(ServerLevel level, Vec3 pos, String cause) {
        if (level == null || pos == null) {
            return false;
        }
        boolean exploded = false;
        // The flooring block position is used only as the sound position.
        final BlockPos blockPos = BlockPos.containing(pos);
        try {
            // The near sound is played at volume 8 and the far one at 32. Both are inside a try,
            // so a sound error never blocks the explosion.
            play(level, blockPos, SOUND_NEAR, 8.0F, 0.8F, 1.0F);
            play(level, blockPos, SOUND_FAR, 32.0F, 0.7F, 1.0F);
        } catch (Throwable ignored) {
        }
        try {
            level.explode(null, pos.x, pos.y, pos.z, RADIUS, false, Level.ExplosionInteraction.NONE);
            exploded = true;
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("{}ir-atgm boom: explode refused at {}: {}",
                    PREFIX, pos, String.valueOf(t));
        }
        try {
            cloud(level, pos);
        } catch (Throwable ignored) {
        }
        try {
            // The logged shrapnel value is the constant SHRAPNEL, not a count returned by this
            // procedure.
            Explosionshrapnel2Procedure.execute(level, pos.x, pos.y, pos.z);
        } catch (Throwable ignored) {
        }
        FireControlCompat.LOGGER.info(
                "{}ir-atgm boom: style=reference at={} level={} radius={} particle={} sound={}+{} shrapnel={} ok={} cause={}",
                PREFIX, pos, level.dimension().location(),
                String.format(Locale.ROOT, "%.1f", RADIUS), PARTICLE,
                SOUND_NEAR, SOUND_FAR,
                SHRAPNEL, exploded, cause);
        lastStyle = "reference";
        // The result reflects the explosion step only. Sound, particle and shrapnel failures do
        // not change it.
        return exploded;
    }

    /**
     * 爆破包失败时的替代: 在目标上原地爆一次 —— 破坏方块的 {@link #RADIUS} 半径爆炸 + 粒子,
     * 然后移除实体。
     */
    private static void fallback(Entity entity, Vec3 pos) {
        final Level level = entity.level();
        final BlockPos blockPos = BlockPos.containing(pos);
        // These steps have no try block, so an exception here reaches the caller of detonate
        // before the entity is discarded.
        play(level, blockPos, SOUND_NEAR, 8.0F, 0.8F, 1.0F);
        play(level, blockPos, SOUND_FAR, 32.0F, 0.7F, 1.0F);
        // The explosion and particles need a ServerLevel. Otherwise only the sounds play before
        // the discard.
        if (level instanceof ServerLevel serverLevel) {
            // BLOCK interaction lets this RADIUS explosion break blocks, unlike the NONE
            // explosions in topUp and blastAt.
            serverLevel.explode(null, pos.x, pos.y, pos.z, RADIUS, Level.ExplosionInteraction.BLOCK);
            cloud(serverLevel, pos);
        }
        // Only the fallback path discards the entity here. detonate's success path leaves it
        // alone.
        entity.discard();
    }

    /** 在爆心上方的椭球包络里撒粒子: 0 <= dy < 6, 横向 -3..3。 */
    private static void cloud(ServerLevel level, Vec3 pos) {
        // An unregistered id, or a type that is not itself a ParticleOptions, skips the whole
        // cloud.
        final ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(parse(PARTICLE));
        if (!(type instanceof ParticleOptions particle)) {
            return;
        }
        final RandomSource random = level.getRandom();
        for (int dy = 0; dy < PARTICLE_HEIGHT; dy++) {
            for (int dx = -PARTICLE_RADIUS; dx <= PARTICLE_RADIUS; dx++) {
                for (int dz = -PARTICLE_RADIUS; dz <= PARTICLE_RADIUS; dz++) {
                    // The ellipsoid has semi-axes 3, 6 and 3, and covers only the upper half
                    // because dy starts at 0. Example: dx=3, dz=0, dy=0 gives 1.0 and is kept.
                    // dx=3, dz=1 gives 1.11 and is skipped. dy=5 alone gives 0.69 and is kept.
                    if (dx * dx / 9.0 + dy * dy / 36.0 + dz * dz / 9.0 > 1.0) {
                        continue;
                    }
                    // Each axis gets an integer jitter of -1, 0 or 1.
                    final double x = pos.x + dx + Mth.nextInt(random, -1, 1);
                    final double y = pos.y + dy + Mth.nextInt(random, -1, 1);
                    final double z = pos.z + dz + Mth.nextInt(random, -1, 1);
                    // The 0.5 upward velocity applies only on the sendParticles fallback. The
                    // packet path uses zero offsets, speed 0.1 and a count of 1.
                    send(level, particle, x, y, z, 0.0, 0.5, 0.0, 0.1D);
                }
            }
        }
    }

    /**
     * 把粒子包直发给 512 格内的玩家; 一个都没发到或出错时退回 {@link ServerLevel#sendParticles}。
     */
    private static void send(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                             double vx, double vy, double vz, double speed) {
        try {
            // The packet is built once and sent to every player in reach. Its true flag is the
            // packet's long-distance flag.
            final ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particle, true,
                    x, y, z, 0.0F, 0.0F, 0.0F, (float) speed, 1);
            boolean any = false;
            // Example: a player 400 blocks away (160000) receives the packet, while one 600 blocks
            // away (360000) is skipped.
            for (ServerPlayer player : level.players()) {
                if (player == null || player.connection == null) {
                    continue;
                }
                // Squared distances avoid a square root.
                if (player.position().distanceToSqr(x, y, z) > PARTICLE_REACH * PARTICLE_REACH) {
                    continue;
                }
                player.connection.send(packet);
                any = true;
            }
            // When no player was in reach, the level's own broadcast is used instead.
            if (!any) {
                level.sendParticles(particle, x, y, z, 1, vx, vy, vz, speed);
            }
        } catch (Throwable t) {
            try {
                // The packet path threw, so the broadcast is tried once more and a second failure
                // is ignored.
                level.sendParticles(particle, x, y, z, 1, vx, vy, vz, speed);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void play(Level level, BlockPos pos, String id, float volume, float pitchMin, float pitchMax) {
        final ResourceLocation location = parse(id);
        final SoundEvent event = BuiltInRegistries.SOUND_EVENT.get(location);
        // An unregistered sound id is silently skipped.
        if (event == null) {
            return;
        }
        // A new RandomSource is made on every call. Pitch is drawn between pitchMin and pitchMax,
        // for example 0.8 to 1.0 for the near sound.
        final float pitch = (float) Mth.nextDouble(RandomSource.create(), pitchMin, pitchMax);
        level.playSound(null, pos, event, SoundSource.NEUTRAL, volume, pitch);
    }

    private static ResourceLocation parse(String id) {
        // The id is split at the first colon. An id without a colon makes substring(0, -1) throw.
        return ResourceLocation.fromNamespaceAndPath(id.substring(0, id.indexOf(':')),
                id.substring(id.indexOf(':') + 1));
    }

    private static void report(String style, String cause, Vec3 pos, boolean lethal) {
        FireControlCompat.LOGGER.info(
                "{}ir-atgm boom: style={} radius={} particle={} sound={}+{} shrapnel={} damage=heat jet={} cause={} pos={}",
                PREFIX, style, radiusText(style),
                PARTICLE, SOUND_NEAR, SOUND_FAR,
                style.equals("pack") ? SHRAPNEL : 0,
                lethal, cause, pos);
        lastStyle = style;
    }

    private static String radiusText(String style) {
        // "pack" prints "2.0+1.2" (pack radius plus top-up), and any other style prints "2.6".
        return "pack".equals(style)
                ? String.format(Locale.ROOT, "%.1f+%.1f", PACK_RADIUS, PACK_TOP_UP)
                : String.format(Locale.ROOT, "%.1f", RADIUS);
    }

    /** 最近一次用的爆法。 */
    public static String lastStyle() {
        // The value is "" before any blast, "reference" after blastAt, and "pack" or "fallback"
        // after detonate. It is shared by all callers.
        return lastStyle;
    }
}
