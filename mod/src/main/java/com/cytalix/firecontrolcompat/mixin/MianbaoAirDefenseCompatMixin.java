/*
 * Extends the stabilized-turret controller's air-defense checks so heavy air-defense silo heads
 * and Neva launchers count as AA launchers and their missiles count as high-speed missiles. It
 * then takes over ammo count, firing, muzzle position and launch direction for those two launcher
 * kinds. Every override goes through firecontrolcompat$launcher, which resolves the BindingRef
 * (falling back to the rebuilt-launcher lookup) and returns a block entity only for a silo head or
 * Neva launcher, leaving other launchers to the original methods. Silo ammo is the block entity's
 * persistent "fcheavy" double. Around fireOne, HEAD hooks launch silo and Neva launchers directly,
 * a RETURN hook retries failed three-argument shots through MianbaoAaFireCompat.tryFire, and
 * several throttled loggers record outcomes using static counters shared by every call in the
 * process.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.hooya.stabilizedturret.content.controller.OrdinaryAirDefenseLauncher;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.AaWeaponSlots;
import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.HeavyAirDefenseCompat;
import com.cytalix.firecontrolcompat.MianbaoAaFireCompat;
import com.cytalix.firecontrolcompat.NevaLaunchCompat;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The boolean RETURN hooks here only ever turn false into true, so anything the original methods
 * accept stays accepted.
 */
@Mixin(MianbaoAirDefenseCompat.class)
public abstract class MianbaoAirDefenseCompatMixin {

    // 让重型防空井口和 Neva 发射架被飞控当成 AA 发射架。
    @Inject(method = "isLauncher", at = @At("RETURN"), cancellable = true)
    private static void firecontrolcompat$siloLauncher(final BlockState state,
            final CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() && (HeavyAirDefenseCompat.isSiloHead(state)
                || NevaLaunchCompat.isNevaLauncher(state))) {
            cir.setReturnValue(true);
        }
    }

    // 让重型防空导弹和 Neva 导弹被当成导弹处理。
    @Inject(method = "isMissile", at = @At("RETURN"), cancellable = true)
    private static void firecontrolcompat$heavyMissile(final Entity entity,
            final CallbackInfoReturnable<Boolean> cir) {
        // The entity type is compared by reference with the two registered types; a null entity
        // keeps the original result.
        if (!cir.getReturnValueZ() && entity != null && (entity.getType()
                == BeamMissileRegistry.HEAVY_AA_TANSHE.get() || entity.getType()
                == BeamMissileRegistry.NEVA_TANSHE.get())) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Type-only twin of the isMissile hook, kept to the same two types so callers asking by
     * EntityType and by entity agree.
     */
    @Inject(method = "isMissileType", at = @At("RETURN"), cancellable = true)
    private static void firecontrolcompat$heavyMissileType(final EntityType<?> type,
            final CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() && (type == BeamMissileRegistry.HEAVY_AA_TANSHE.get()
                || type == BeamMissileRegistry.NEVA_TANSHE.get())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "isHighSpeedMissile", at = @At("RETURN"), cancellable = true)
    private static void firecontrolcompat$heavyIsHighSpeed(final Entity entity,
            final CallbackInfoReturnable<Boolean> cir) {
        // Only the type is checked, so these missiles are reported as high-speed whatever their
        // current velocity.
        if (!cir.getReturnValueZ() && entity != null && (entity.getType()
                == BeamMissileRegistry.HEAVY_AA_TANSHE.get() || entity.getType()
                == BeamMissileRegistry.NEVA_TANSHE.get())) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Unlike the boolean hooks, this replaces whatever the original returned: a heavy AA missile
     * gets 12 and a Neva missile gets 16, and an entity matches at most one because it has one
     * type.
     */
    @Inject(method = "nativeExplosionStrength", at = @At("RETURN"), cancellable = true)
    private static void firecontrolcompat$heavyWarhead(final Entity entity,
            final CallbackInfoReturnable<Float> cir) {
        if (entity != null && entity.getType() == BeamMissileRegistry.HEAVY_AA_TANSHE.get()) {
            cir.setReturnValue(12f);
        }
        if (entity != null && entity.getType() == BeamMissileRegistry.NEVA_TANSHE.get()) {
            cir.setReturnValue(16f);
        }
    }

    /**
     * At HEAD a silo or Neva launcher cancels the original count: a Neva launcher always reports
     * 1, and a silo reports floor(fcheavy) clamped at 0, e.g. 2.7 gives 2, -1.5 gives 0 and a
     * missing entry reads 0.0 and gives 0; any other binding falls through to the original.
     */
    @Inject(method = "getAmmoCount", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$siloAmmo(final Level level, final BindingRef ref,
            final CallbackInfoReturnable<Integer> cir) {
        final BlockEntity be = firecontrolcompat$launcher(level, ref);
        if (be != null) {
            if (NevaLaunchCompat.isNevaLauncher(be.getBlockState())) {
                cir.setReturnValue(1);
            } else {
                cir.setReturnValue(Math.max(0, (int) Math.floor(be.getPersistentData().getDouble("fcheavy"))));
            }
        }
    }

    // 采样 getAmmoCount 返回值(20 次后 2s 节流)，resolve 落空时用 resolveRebuiltAirDefenseLauncher 查找并记录。
    private static final int AMMO_PROBE_CALLS = 20;
    /**
     * Counts every getAmmoCount return across all levels; it keeps rising even on calls the
     * throttle skips.
     */
    private static int firecontrolcompat$ammoProbes;
    /**
     * Wall-clock millis of the last throttled log; 0 means none yet, so the first call past the
     * free ones logs at once.
     */
    private static long firecontrolcompat$lastAmmoProbe;

    /**
     * Runs after the HEAD override as well, so the logged ammo is the final value, whether it came
     * from the silo/Neva override or the original.
     */
    @Inject(method = "getAmmoCount", at = @At("RETURN"))
    private static void firecontrolcompat$reportAmmo(final Level level, final BindingRef ref,
            final CallbackInfoReturnable<Integer> cir) {
        firecontrolcompat$ammoProbes++;
        // Example: calls 1 to 20 always log; call 21 logs and stamps the time, and calls within
        // the next 2000 ms are skipped.
        if (firecontrolcompat$ammoProbes > AMMO_PROBE_CALLS) {
            final long now = System.currentTimeMillis();
            if (firecontrolcompat$lastAmmoProbe == 0L || now - firecontrolcompat$lastAmmoProbe >= 2000L) {
                firecontrolcompat$lastAmmoProbe = now;
            } else {
                return;
            }
        }
        try {
            BlockEntity fresh = null;
            // The direct resolve is guarded on its own so that a failure counts as unresolved
            // instead of aborting the whole log line.
            try {
                if (ref != null && level != null) {
                    fresh = ref.resolve(level);
                }
            } catch (final Throwable ignored) {
                fresh = null;
            }

            boolean rebuilt = false;
            BlockEntity be = fresh;
            // rebuilt is true only when the direct resolve failed and the fallback found a silo or
            // Neva launcher; a resolvable ordinary launcher is logged as resolved, not rebuilt.
            if (be == null) {
                be = firecontrolcompat$launcher(level, ref);
                rebuilt = be != null;
            }

            // Block id and position default to "-" when nothing was found or reading them throws.
            String block = "-";
            String pos = "-";
            if (be != null) {
                try {
                    block = String.valueOf(BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()));
                    pos = be.getBlockPos().toShortString();
                } catch (final Throwable ignored) {
                }
            }
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] aa-ammo(ref): ammo={} resolved={} rebuilt={} block={} at={} ref={} call={}",
                    cir.getReturnValueI(), fresh != null, rebuilt, block, pos,
                    ref == null ? "-" : ref.pos(), firecontrolcompat$ammoProbes);
        } catch (final Throwable ignored) {
        }
    }

    // 两参 fireOne：井口/Neva 发射架由本 mod 自行发射。
    @Inject(method = "fireOne(Lnet/minecraft/world/level/Level;Lcom/hooya/stabilizedturret/content/controller/BindingRef;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void firecontrolcompat$siloFireTwoArg(final Level level, final BindingRef ref,
            final CallbackInfoReturnable<Boolean> cir) {
        firecontrolcompat$siloFire0(level, ref, cir);
    }

    // 三参 fireOne：同上，飞控方块实体不参与判断。
    @Inject(method = "fireOne(Lnet/minecraft/world/level/Level;Lcom/hooya/stabilizedturret/content/controller/BindingRef;Lcom/hooya/stabilizedturret/content/controller/StabilizerControllerBlockEntity;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void firecontrolcompat$siloFireThreeArg(final Level level, final BindingRef ref,
            final StabilizerControllerBlockEntity controller, final CallbackInfoReturnable<Boolean> cir) {
        firecontrolcompat$siloFire0(level, ref, cir);
    }

    // 记录三参 fireOne 进入时看到的 ammo/解析结果/弹种(20 次后 1s 节流)。
    private static final int FIRE_PROBE_CALLS = 20;
    /**
     * Call counter for fireThreeHead, checked against FIRE_PROBE_CALLS by
     * firecontrolcompat$fireProbeOpen.
     */
    private static int firecontrolcompat$fireProbes;
    private static long firecontrolcompat$lastFireProbe;
    /**
     * These two are used only by reportFire on the two-argument fireOne, to space its logs at
     * least 1000 ms apart.
     */
    private static boolean firecontrolcompat$fireReported;
    private static long firecontrolcompat$lastFireReport;

    /**
     * Logs only and never sets a return value, so it does not change what fireOne returns.
     */
    @Inject(method = "fireOne(Lnet/minecraft/world/level/Level;Lcom/hooya/stabilizedturret/content/controller/BindingRef;Lcom/hooya/stabilizedturret/content/controller/StabilizerControllerBlockEntity;)Z",
            at = @At("HEAD"), require = 0)
    private static void firecontrolcompat$fireThreeHead(final Level level, final BindingRef ref,
            final StabilizerControllerBlockEntity controller, final CallbackInfoReturnable<Boolean> cir) {
        firecontrolcompat$fireProbes++;
        // The counter rises before the check, so the first 20 calls always log and later ones at
        // most once per second.
        if (!firecontrolcompat$fireProbeOpen()) {
            return;
        }
        try {
            int ammo = -1;
            boolean ordinary = false;
            boolean launcherFound = false;
            String round = "none";
            try {
                // Uses the direct resolve without the rebuilt fallback, so resolved=false can
                // still be a silo that the overrides find.
                final BlockEntity direct = ref == null || level == null ? null : ref.resolve(level);
                launcherFound = direct != null;
                // Calls the hooked getAmmoCount, so the value includes this mod's silo/Neva
                // override and also advances the ammo probe counter.
                ammo = MianbaoAirDefenseCompat.getAmmoCount(level, ref);
                ordinary = direct != null && OrdinaryAirDefenseLauncher.hasRound(direct);
                round = MianbaoAaFireCompat.roundName(direct);
            } catch (final Throwable ignored) {
            }

            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] aa-fireone: called ref={} computer={} ammo={} resolved={} ordinary={} round={} call={}",
                    ref == null ? "-" : ref.pos(),
                    controller == null ? "-" : controller.getBlockPos().toShortString(),
                    ammo,
                    launcherFound,
                    ordinary,
                    round,
                    firecontrolcompat$fireProbes);
        } catch (final Throwable ignored) {
        }
    }

    /**
     * At RETURN, a false result from the original body gets a second attempt through
     * MianbaoAaFireCompat.tryFire; only a successful retry flips the result to true.
     */
    @Inject(method = "fireOne(Lnet/minecraft/world/level/Level;Lcom/hooya/stabilizedturret/content/controller/BindingRef;Lcom/hooya/stabilizedturret/content/controller/StabilizerControllerBlockEntity;)Z",
            at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$fireThreeOutcome(final Level level, final BindingRef ref,
            final StabilizerControllerBlockEntity controller, final CallbackInfoReturnable<Boolean> cir) {
        boolean ok = cir.getReturnValueZ();
        // 原方法返回 false 时自己兜底发射。
        if (!ok) {
            try {
                ok = MianbaoAaFireCompat.tryFire(level, ref, controller);
                if (ok) {
                    cir.setReturnValue(true);
                }
            } catch (final Throwable t) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] aa-fireone: fallback threw ref={} reason={}",
                        ref == null ? "-" : ref.pos(), t.toString());
            }
        }
        // The outcome line and kind judgement are written on every return that reaches here, with
        // no throttling.
        FireControlCompat.LOGGER.info("[firecontrolcompat] aa-fireone: ok={} ref={}",
                ok, ref == null ? "-" : ref.pos());
        firecontrolcompat$kindJudgement(level, ref, controller, ok);
    }

    // 记录本次发射的武器种类，并与飞控当前选定的种类对照。
    private static void firecontrolcompat$kindJudgement(final Level level, final BindingRef ref,
            final StabilizerControllerBlockEntity controller, final boolean ok) {
        try {
            final AaWeaponSlots.Kind kind = AaWeaponSlots.kindOf(level, ref);
            final AaWeaponSlots.Kind selected = AaWeaponSlots.selected(controller);
            final String match = selected == null ? "unknown"
                    : (kind == selected ? "true" : "false");
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] aa-kind: released={} kind={} selected={} matches-selected={} fired={} round={}",
                    ref == null ? "-" : ref.pos(),
                    kind == null ? "unknown" : kind.id(),
                    selected == null ? "none" : selected.id(),
                    match,
                    ok,
                    MianbaoAaFireCompat.roundName(ref == null || level == null ? null : ref.resolve(level)));
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Returns true for the first FIRE_PROBE_CALLS calls, then at most once per 1000 ms; a true
     * answer past the free calls stamps the time, so the caller should log whenever it gets true.
     */
    private static boolean firecontrolcompat$fireProbeOpen() {
        if (firecontrolcompat$fireProbes <= FIRE_PROBE_CALLS) {
            return true;
        }
        final long now = System.currentTimeMillis();
        if (firecontrolcompat$lastFireProbe == 0L || now - firecontrolcompat$lastFireProbe >= 1000L) {
            firecontrolcompat$lastFireProbe = now;
            return true;
        }
        return false;
    }

    // Neva 发射架直接发射；井口仅在 fcheavy 有弹时发射，否则不改返回值。
    private static void firecontrolcompat$siloFire0(final Level level, final BindingRef ref,
            final CallbackInfoReturnable<Boolean> cir) {
        // be is declared outside the try so the catch knows whether a silo or Neva launcher was
        // involved; only then is a failure forced to false, otherwise the original fireOne still
        // runs.
        BlockEntity be = null;
        try {
            be = firecontrolcompat$launcher(level, ref);
            if (be == null) {
                return;
            }
            if (NevaLaunchCompat.isNevaLauncher(be.getBlockState())) {
                // tryLaunch's boolean becomes fireOne's result and cancels the original body for
                // Neva launchers.
                cir.setReturnValue(NevaLaunchCompat.tryLaunch(be.getLevel(), be.getBlockPos().getX(),
                        be.getBlockPos().getY(), be.getBlockPos().getZ()));
            } else if (be.getPersistentData().getDouble("fcheavy") > 0) {
                cir.setReturnValue(HeavyAirDefenseCompat.tryLaunchSilo(be.getLevel(), be.getBlockPos().getX(),
                        be.getBlockPos().getY(), be.getBlockPos().getZ()));
            }
        } catch (final Throwable t) {
            FireControlCompat.LOGGER.warn("[firecontrolcompat] aa-fireone: launch threw ref={} reason={}",
                    ref == null ? "-" : ref.pos(), t.toString());
            if (be != null) {
                cir.setReturnValue(false);
            }
        }
    }

    /**
     * The first call always logs because the stamp starts at 0; after that, at most one log per
     * 1000 ms, whether the shot succeeded or failed.
     */
    @Inject(method = "fireOne(Lnet/minecraft/world/level/Level;Lcom/hooya/stabilizedturret/content/controller/BindingRef;)Z",
            at = @At("RETURN"), require = 0)
    private static void firecontrolcompat$reportFire(final Level level, final BindingRef ref,
            final CallbackInfoReturnable<Boolean> cir) {
        // 无论成败都采样，1s 节流。
        final long now = System.currentTimeMillis();
        if (firecontrolcompat$lastFireReport != 0L && now - firecontrolcompat$lastFireReport < 1000L
                && firecontrolcompat$fireReported) {
            return;
        }
        firecontrolcompat$lastFireReport = now;
        firecontrolcompat$fireReported = true;
        int ammo = -1;
        String block = "-";
        try {
            // Reads ammo after firing through the hooked getAmmoCount, so a silo shows its
            // remaining fcheavy count at that moment.
            ammo = MianbaoAirDefenseCompat.getAmmoCount(level, ref);
        } catch (final Throwable ignored) {
        }
        try {
            // A failure leaves block at "-", while a ref that resolves to nothing gives "none".
            final BlockEntity be = ref == null ? null : ref.resolve(level);
            block = be == null ? "none"
                    : String.valueOf(BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()));
        } catch (final Throwable ignored) {
        }
        FireControlCompat.LOGGER.info("[firecontrolcompat] aa fire: ok={} ammo={} ref={} block={}",
                cir.getReturnValueZ(), ammo, ref == null ? "-" : ref.pos(), block);
    }

    /**
     * The muzzle is two blocks above the launcher block's centre in its own coordinates, then
     * mapped by Sable.HELPER.projectOutOfSubLevel; e.g. a launcher at (10, 64, 10) gives (10.5,
     * 66.5, 10.5) before projection.
     */
    @Inject(method = "getLauncherMuzzlePosition", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$siloMuzzle(final Level level, final BindingRef ref,
            final CallbackInfoReturnable<Vec3> cir) {
        final BlockEntity be = firecontrolcompat$launcher(level, ref);
        if (be != null) {
            final Vec3 muzzle = Vec3.atCenterOf(be.getBlockPos()).add(0, 2, 0);
            cir.setReturnValue(Sable.HELPER.projectOutOfSubLevel(be.getLevel(), muzzle));
        }
    }

    // 发射方向 = 发射架本地 +Y 投影到世界后的方向。
    @Inject(method = "getLauncherDirection", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$siloDirection(final Level level, final BindingRef ref,
            final CallbackInfoReturnable<Vec3> cir) {
        // Two points one block apart along local +Y are projected separately and subtracted, so
        // any rotation the projection applies carries into the direction; if the projection only
        // shifts points, the result is (0, 1, 0).
        final BlockEntity be = firecontrolcompat$launcher(level, ref);
        if (be != null) {
            final Vec3 basePos = Vec3.atCenterOf(be.getBlockPos());
            final Vec3 upPos = basePos.add(0, 1, 0);
            final Vec3 base = Sable.HELPER.projectOutOfSubLevel(be.getLevel(), basePos);
            final Vec3 up = Sable.HELPER.projectOutOfSubLevel(be.getLevel(), upPos);
            final Vec3 dir = up.subtract(base);
            // A difference with squared length under 1e-8 cannot be normalised meaningfully, so
            // the original direction is kept instead.
            if (dir.lengthSqr() >= 1.0e-8) {
                cir.setReturnValue(dir.normalize());
            }
        }
    }

    /**
     * Single gate for every override: a null level or ref gives null, and the entity must also
     * have a level because callers launch and project through be.getLevel().
     */
    private static BlockEntity firecontrolcompat$launcher(final Level level, final BindingRef ref) {
        if (level == null || ref == null) {
            return null;
        }
        // resolve 失败时回退到 resolveRebuiltAirDefenseLauncher；只返回井口或 Neva 发射架。
        BlockEntity be = ref.resolve(level);
        if (be == null) {
            be = ref.resolveRebuiltAirDefenseLauncher(level);
        }
        return be != null && be.getLevel() != null && (HeavyAirDefenseCompat.isSiloHead(be.getBlockState())
                || NevaLaunchCompat.isNevaLauncher(be.getBlockState())) ? be : null;
    }
}
