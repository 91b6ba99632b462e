package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.FireControlCompat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lifts the counts reported by {@code MianbaoLauncherAmmo#airDefense} and
 * {@code MianbaoLauncherAmmo#antiTank} so that round items in the block entity's slot 0 and this
 * mod's NBT counters are taken into account. The lift only ever RAISES the native count; when the
 * merged value is not larger, the original return value is left untouched.
 *
 * <p>All injections are {@code require = 0}, so a missing target is skipped instead of failing.
 * A rate-limited diagnostic logs the first calls and then at most one line every two seconds.
 */
@Mixin(targets = "com.hooya.stabilizedturret.content.controller.MianbaoLauncherAmmo")
public abstract class MianbaoLauncherAmmoMixin {

    /**
     * The first PROBE_CALLS diagnostic calls always log. After that, the log is limited to one
     * line every two seconds.
     */
    private static final int PROBE_CALLS = 20;
    private static final String PACK_AA_ROUND = "portableantiairmissile_2";
    private static final String PACK_AT_ROUND = "antitankmissile_1";
    private static final String PACK_AT_ROUND_SECOND = "antitankmissile_2";
    private static final String OUR_IR_ATGM_ROUND = "ir_atgm";
    private static final String OUR_INFRARED_AA_ROUND = "infrared_missile";
    private static final String LEGACY_COUNTER = "missileammo";

    /**
     * Both injections share this flag, so the "applied" line is logged once and names whichever of
     * airDefense or antiTank ran first.
     */
    private static boolean firecontrolcompat$applied;
    private static int firecontrolcompat$probes;
    private static long firecontrolcompat$lastProbe;

    private static void firecontrolcompat$confirmApplied(String first) {
        if (firecontrolcompat$applied) return;
        firecontrolcompat$applied = true;
        FireControlCompat.LOGGER.info(
            "[firecontrolcompat] launcher ammo mixin applied: airDefense(BlockEntity) + antiTank(BlockEntity,String) first={}",
            first);
    }

    @Inject(
        method = "airDefense",
        at = @At("RETURN"),
        cancellable = true,
        require = 0)
    private static void firecontrolcompat$aaRounds(
            BlockEntity launcher, CallbackInfoReturnable<Integer> cir) {
        firecontrolcompat$confirmApplied("airDefense");
        // This is the value the target method was about to return, and every later decision is
        // compared against it.
        int original = cir.getReturnValueI();
        int slot = firecontrolcompat$slotZeroAmmo(launcher);
        CompoundTag data = firecontrolcompat$data(launcher);
        int ours = 0;
        int legacy = 0;
        if (data != null) {
            // Each counter is floored before the sum, so fractions are dropped per counter: 1.7 +
            // 1.7 gives 2, not 3. Negative, NaN or infinite counters add 0.
            ours = firecontrolcompat$floor(data.getDouble("fcbeamammo"))
                + firecontrolcompat$floor(data.getDouble("fcirraammo"))
                + firecontrolcompat$floor(data.getDouble("fcspruceammo"));
            legacy = firecontrolcompat$floor(data.getDouble(LEGACY_COUNTER))
                + firecontrolcompat$floor(data.getDouble("AAmissile"));
        }
        // With native 0, slot 4, legacy 2 and ours 3 the result is 4. With native 5 and ours 3 it
        // is 8, because slot and legacy are ignored once the native count is positive.
        int merged = firecontrolcompat$total(original, slot, ours, legacy);
        // This is logged before the comparison, so calls that leave the result unchanged still
        // show in the log.
        firecontrolcompat$probe("aa", launcher, original, slot, ours, legacy, merged);
        if (merged <= original) return; // never lowers the native count
        cir.setReturnValue(merged);
    }

    @Inject(
        method = "antiTank",
        at = @At("RETURN"),
        cancellable = true,
        require = 0)
    private static void firecontrolcompat$atRounds(
            BlockEntity launcher, String atType, CallbackInfoReturnable<Integer> cir) {
        firecontrolcompat$confirmApplied("antiTank");
        int original = cir.getReturnValueI();
        // Passing true lets AT round items in slot 0 count as well; AA round items count here too.
        int slot = firecontrolcompat$slotZeroAmmo(launcher, true);
        CompoundTag data = firecontrolcompat$data(launcher);
        int ours = 0;
        int legacy = 0;
        if (data != null) {
            ours = firecontrolcompat$floor(data.getDouble("fcbeamammo"))
                + firecontrolcompat$floor(data.getDouble("fcirratgm"))
                + firecontrolcompat$floor(data.getDouble("fcloiter"));
            legacy = firecontrolcompat$floor(data.getDouble("missile1ammo"))
                + firecontrolcompat$floor(data.getDouble("missile2ammo"))
                + firecontrolcompat$floor(data.getDouble("ATmissile1"))
                + firecontrolcompat$floor(data.getDouble("ATmissile2"))
                + firecontrolcompat$floor(data.getDouble("fciratgmtop"));
        }
        int merged = firecontrolcompat$total(original, slot, ours, legacy);
        firecontrolcompat$probe("at", launcher, original, slot, ours, legacy, merged);
        if (merged <= original) return; // never lowers the native count
        cir.setReturnValue(merged);
    }

    /**
     * A positive native count is kept and only this mod's counters are added to it. When the
     * native count is zero, the merged count is the max of slot, legacy and our counters, so it
     * is 0 only when every source is 0.
     */
    private static int firecontrolcompat$total(int original, int slot, int ours, int legacy) {
        if (original > 0) return original + ours;
        return Math.max(Math.max(slot, legacy), ours);
    }

    private static int firecontrolcompat$slotZeroAmmo(BlockEntity launcher) {
        return firecontrolcompat$slotZeroAmmo(launcher, false);
    }

    /**
     * Count of recognised round items in the block entity's slot 0: the AA rounds
     * ({@code portableantiairmissile_2}, {@code portableantiairmissile}, {@code infrared_missile})
     * always count; the AT rounds ({@code antitankmissile_1/_2}, {@code ir_atgm}) count only for
     * the anti-tank holder.
     *
     * @param includeAntiTank {@code false} for the AA holder, {@code true} for the AT holder.
     */
    private static int firecontrolcompat$slotZeroAmmo(BlockEntity launcher, boolean includeAntiTank) {
        // Any failure while reading the slot gives 0, which leaves the native count to decide the
        // result.
        try {
            // A block entity that is not a Container, or has no slots, has no slot 0 to read and
            // gives 0.
            if (!(launcher instanceof Container container) || container.getContainerSize() <= 0) return 0;
            ItemStack stack = container.getItem(0);
            if (stack == null || stack.isEmpty()) return 0;
            // Only the registry path is compared, so an item with one of these paths matches from
            // any namespace.
            String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();

            if (PACK_AA_ROUND.equals(path) || "portableantiairmissile".equals(path)
                    || OUR_INFRARED_AA_ROUND.equals(path)) {
                // Math.max keeps a negative stack count out of the total.
                return Math.max(0, stack.getCount());
            }

            // AT round ids only count for the anti-tank holder.
            if (!includeAntiTank) return 0;
            if (PACK_AT_ROUND.equals(path) || PACK_AT_ROUND_SECOND.equals(path)) {
                return Math.max(0, stack.getCount());
            }
            if (OUR_IR_ATGM_ROUND.equals(path)) {
                return Math.max(0, stack.getCount());
            }
            return 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * This returns the full namespaced id for the log, or "-" when there is no container, no item,
     * or the lookup fails.
     */
    private static String firecontrolcompat$slotZeroItem(BlockEntity launcher) {
        try {
            if (!(launcher instanceof Container container) || container.getContainerSize() <= 0) return "-";
            ItemStack stack = container.getItem(0);
            return (stack == null || stack.isEmpty())
                ? "-"
                : String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        } catch (Throwable ignored) {
            return "-";
        }
    }

    private static void firecontrolcompat$probe(
            String family, BlockEntity launcher, int original, int slot,
            int ours, int legacy, int merged) {
        // This counter also numbers each logged line as call=.
        firecontrolcompat$probes++;
        if (firecontrolcompat$probes > PROBE_CALLS) {
            long now = System.currentTimeMillis();
            // A lastProbe of 0 means nothing has been logged under the limit yet, so the first
            // limited call always logs.
            if (firecontrolcompat$lastProbe != 0L && now - firecontrolcompat$lastProbe < 2000L) return;
            firecontrolcompat$lastProbe = now;
        }
        // Logging failures are swallowed so that the diagnostic can never change the ammo result.
        try {
            FireControlCompat.LOGGER.info(
                "[firecontrolcompat] aa-ammo: family={} native={} slot={} item={} ours={} legacy={} total={} container={} at={} call={}",
                family, original, slot, firecontrolcompat$slotZeroItem(launcher),
                ours, legacy, merged,
                launcher instanceof Container,
                launcher == null ? "-" : launcher.getBlockPos().toShortString(),
                firecontrolcompat$probes);
        } catch (Throwable ignored) {
            // diagnostic only
        }
    }

    private static int firecontrolcompat$floor(double value) {
        // Only finite positive values count. A missing NBT key reads as 0.0 and adds nothing.
        return value > 0.0D && Double.isFinite(value) ? (int) Math.floor(value) : 0;
    }

    private static CompoundTag firecontrolcompat$data(BlockEntity launcher) {
        // Null means there are no counters, and callers then leave ours and legacy at 0.
        if (launcher == null) return null;
        try {
            return launcher.getPersistentData();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
