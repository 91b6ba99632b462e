package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;
import com.cytalix.firecontrolcompat.entity.HeavyAirDefenseMissileEntity;
import com.cytalix.firecontrolcompat.entity.NevaAirDefenseMissileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Periodic diagnostic log line for heavy air-defence rounds: where the round is, which
 * space its seeker fix is in, which guidance owns it and whether its fuse is armed.
 */
public final class HeavyAaNav {

    /** Logs on the first report and then on every this-many-th one. */
    private static final int EVERY = 20;

    /** Persistent-data key of the round's report counter. */
    private static final String COUNT_TAG = "firecontrolcompat:nav_count";

    /**
     * Distance between a raw seeker fix and the round above which, with the round in plot
     * space, the fix is flagged as mixing spaces.
     */
    private static final double SPACE_SUSPECT = 20000.0;

    private HeavyAaNav() {
    }

    /** Whether this entity is a heavy or Neva air-defence missile. */
    public static boolean isAaRound(Entity entity) {
        return entity instanceof HeavyAirDefenseMissileEntity || entity instanceof NevaAirDefenseMissileEntity;
    }

    /** Emits the round's nav line on the server; any failure is logged and swallowed. */
    public static void report(Entity missile) {
        // Logs only on the server side and only for heavy or Neva rounds.
        if (!isAaRound(missile) || missile == null || missile.level() == null || missile.level().isClientSide()) {
            return;
        }
        try {
            CompoundTag data = missile.getPersistentData();
            // The counter lives in the entity's persistent data, so it continues across reloads of
            // the round.
            int tick = data.getInt(COUNT_TAG) + 1;
            data.putInt(COUNT_TAG, tick);
            // Logs at reports 1, 20, 40 and so on, skipping 2..19. The unsigned remainder keeps
            // the cadence after the counter wraps negative.
            if (tick > 1 && Integer.remainderUnsigned(tick, EVERY) != 0) {
                return;
            }

            Vec3 raw = missile.position();
            Vec3 world = MianbaoMissileCompat.getWorldPosition(missile);
            // A null or non-finite converted position falls back to the raw one.
            if (world == null || !finite(world)) {
                world = raw;
            }
            // Tells whether the raw position lies in plot space.
            boolean onAssembledStructure = SubLevelPositions.inPlotSpace(missile.level(), raw);

            // Last fix remembered by the active radar seeker, if any.
            Vec3 seekerRaw = null;
            String targetId = "-";
            CompoundTag radarTag = data.getCompound("CreateFireControlActiveRadarSeeker");
            if (radarTag.getBoolean("HasMemory")) {
                seekerRaw = new Vec3(radarTag.getDouble("PX"), radarTag.getDouble("PY"), radarTag.getDouble("PZ"));
            }
            if (data.hasUUID("CreateFireControlAaTarget")) {
                // Only the first eight characters of the UUID, to keep the line short.
                targetId = data.getUUID("CreateFireControlAaTarget").toString().substring(0, 8);
            }

            String spaceOfTarget = "none";
            Vec3 claim = seekerRaw;
            // A non-finite fix leaves spaceOfTarget at "none" and the raw fix as the claim.
            if (seekerRaw != null && finite(seekerRaw)) {
                // Use whichever reading of the fix, raw or converted to world space, lies
                // nearer the round.
                Vec3 asWorld = SubLevelPositions.worldPosition(missile.level(), seekerRaw);
                double asRaw = seekerRaw.distanceTo(world);
                double asPlot = asWorld.distanceTo(world);
                if (asWorld != null && finite(asWorld) && asPlot < asRaw) {
                    claim = asWorld;
                    spaceOfTarget = "target>world";
                } else {
                    claim = seekerRaw;
                    // Flagged only when the raw fix is over 20000 blocks away and the round itself
                    // is in plot space.
                    if (asRaw > SPACE_SUSPECT && onAssembledStructure) {
                        spaceOfTarget = "round>world";
                    }
                }
            }
            boolean claimOnStructure = claim != null && finite(claim)
                    && SubLevelPositions.inPlotSpace(missile.level(), claim);

            // "mixed" means the round and its claimed fix sit on different sides of plot space.
            String spaceOfRound = onAssembledStructure
                    ? (claimOnStructure ? "plot" : "mixed")
                    : (claimOnStructure ? "mixed" : "world");

            // Which guidance owns the round; a round still unowned after its first
            // second of flight is flagged.
            String ownership = "none";
            String reason = "-";
            // Checked in order aa, display, crew: the first flag set names the owner.
            if (data.getBoolean("CreateFireControlAaGuided")) {
                ownership = "aa";
            } else if (data.getBoolean("CreateFireControlDisplayGuided")) {
                ownership = "display";
            } else if (data.getBoolean("CreateFireControlGuided")) {
                ownership = "crew";
            } else if (missile.tickCount > EVERY) {
                reason = "not-adopted";
            }

            Vec3 velocity = missile.getDeltaMovement();
            double speed = velocity == null ? 0.0 : velocity.length();
            // Locale.ROOT keeps a dot as the decimal mark on every system locale.
            String distance = claim == null ? "-" : String.format(Locale.ROOT, "%.1f", claim.distanceTo(world));
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] heavy-nav: type={} own={} reason={} pos={} raw={} space={} fix={} target={} dist={} speed={} age={} armed={} tgt={}",
                    nameOf(missile),
                    ownership,
                    reason,
                    format(world),
                    format(raw),
                    spaceOfRound,
                    spaceOfTarget,
                    claim == null ? "-" : format(claim),
                    distance,
                    String.format(Locale.ROOT, "%.2f", speed),
                    missile.tickCount,
                    armed(missile) ? "true" : "false",
                    targetId);
        } catch (Throwable e) {
            // Telemetry must never take the round with it.
            FireControlCompat.LOGGER.info("[firecontrolcompat] heavy-nav: line skipped: {}", String.valueOf(e));
        }
    }

    private static boolean armed(Entity missile) {
        try {
            return BeamRidingMissileEntity.safetyFuseArmed(missile);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String nameOf(Entity entity) {
        // Neva is tested first, so a Neva that is also a heavy instance still reads "neva".
        if (entity instanceof NevaAirDefenseMissileEntity) {
            return "neva";
        }
        if (entity instanceof HeavyAirDefenseMissileEntity) {
            return "heavy";
        }
        try {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            return id == null ? "?" : id.getPath();
        } catch (Throwable ignored) {
            return "?";
        }
    }

    private static String format(Vec3 vec) {
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", vec.x, vec.y, vec.z);
    }

    private static boolean finite(Vec3 vec) {
        return vec != null && Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }

    /**
     * Levels a fuse check should run in: the round's own server level and, if different,
     * the root server level it belongs to.
     */
    public static List<ServerLevel> fuzeLevels(Entity entity) {
        // Holds at most two levels, never the same one twice, and may be empty.
        List<ServerLevel> out = new ArrayList<>(2);
        try {
            if (entity.level() instanceof ServerLevel raw) {
                out.add(raw);
            }
        } catch (Throwable ignored) {
        }
        // Guarded separately, so a failed root lookup still leaves the entity's own level.
        try {
            ServerLevel plot = MianbaoMissileCompat.getRootServerLevel(entity);
            if (plot != null && !out.contains(plot)) {
                out.add(plot);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }
}
