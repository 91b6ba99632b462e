/*
 * Raises the ammunition counts that a turret controller reports for air defense and anti-tank
 * launchers by adding this mod's own rounds, read from the block entity's persistent data. Each
 * injection runs when the original method returns, floors and sums its own data keys, and leaves
 * the original count alone when that sum is not positive. Otherwise it combines the original
 * count, its own sum and a legacy-key sum through total, logs the figures through report, and
 * replaces the returned value. Both injections share one static timestamp, so at most one log line
 * is written per second across the two.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.FireControlCompat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.hooya.stabilizedturret.content.controller.MianbaoLauncherAmmo")
public abstract class MianbaoLauncherAmmoMixin {
    /**
     * Wall-clock milliseconds of the last log line, written by report and shared by both
     * injections.
     */
    private static long firecontrolcompat$lastReport;

    /**
     * require = 0 lets the mixin load even when this injection finds no target method.
     */
    @Inject(method = "airDefense", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$aaRounds(BlockEntity be, String forgeId,
            CallbackInfoReturnable<Integer> returnable) {
        CompoundTag data = firecontrolcompat$data(be);
        if (data == null) {
            return;
        }
        int own = firecontrolcompat$floor(data.getDouble("fcbeamammo"))
                + firecontrolcompat$floor(data.getDouble("fcirraammo"))
                + firecontrolcompat$floor(data.getDouble("fcspruceammo"));
        // With none of this mod's rounds present, the controller's own count is returned
        // unchanged.
        if (own <= 0) {
            return;
        }
        int legacy = firecontrolcompat$floor(data.getDouble("missileammo"))
                + firecontrolcompat$floor(data.getDouble("AAmissile"));
        // Example: container 0, own 3, legacy 5 gives 5; container 2, own 3 gives 5 and legacy is
        // ignored.
        int result = firecontrolcompat$total(returnable.getReturnValueI(), own, legacy);
        firecontrolcompat$report("aa", be, forgeId, returnable.getReturnValueI(), own, legacy, result);
        returnable.setReturnValue(result);
    }

    @Inject(method = "antiTank", at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$atRounds(BlockEntity be, String forgeId,
            CallbackInfoReturnable<Integer> returnable) {
        CompoundTag data = firecontrolcompat$data(be);
        if (data == null) {
            return;
        }
        int own = firecontrolcompat$floor(data.getDouble("fcbeamammo"))
                + firecontrolcompat$floor(data.getDouble("fcirratgm"))
                + firecontrolcompat$floor(data.getDouble("fcloiter"));
        if (own <= 0) {
            return;
        }
        int legacy = firecontrolcompat$floor(data.getDouble("missile1ammo"))
                + firecontrolcompat$floor(data.getDouble("missile2ammo"))
                + firecontrolcompat$floor(data.getDouble("ATmissile1"))
                + firecontrolcompat$floor(data.getDouble("ATmissile2"));
        int result = firecontrolcompat$total(returnable.getReturnValueI(), own, legacy);
        firecontrolcompat$report("at", be, forgeId, returnable.getReturnValueI(), own, legacy, result);
        returnable.setReturnValue(result);
    }

    /**
     * When the container holds rounds, own rounds are added to it; when it reports none, the
     * larger of the legacy and own sums is used rather than their total.
     */
    private static int firecontrolcompat$total(int container, int own, int legacy) {
        if (container <= 0) {
            return Math.max(legacy, own);
        }
        return container + own;
    }

    private static void firecontrolcompat$report(String kind, BlockEntity be, String forgeId,
            int container, int own, int legacy, int result) {
        long now = System.currentTimeMillis();
        // Skips logging if less than 1000 ms have passed since the last logged call of either
        // kind.
        if (now - firecontrolcompat$lastReport < 1000L) {
            return;
        }
        firecontrolcompat$lastReport = now;
        FireControlCompat.LOGGER.info(
            "[firecontrolcompat] launcher ammo {} block={} at={} container={} ours={} legacy={} -> {}",
            kind,
            forgeId,
            be == null ? "-" : be.getBlockPos().toShortString(),
            container,
            own,
            legacy,
            result);
    }

    private static int firecontrolcompat$floor(double value) {
        // Negative, zero, NaN and infinite values count as 0; positive values round down, so 2.9
        // becomes 2.
        return value > 0.0D && Double.isFinite(value) ? (int) Math.floor(value) : 0;
    }

    /**
     * Returns null for a missing block entity or when reading its persistent data throws, which
     * makes both injections keep the original count.
     */
    private static CompoundTag firecontrolcompat$data(BlockEntity be) {
        if (be == null) {
            return null;
        }
        try {
            return be.getPersistentData();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
