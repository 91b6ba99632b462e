/*
 * Replaces the tracker's missile-to-controller lookup: it checks each loaded controller on the
 * missile's server and dimension that has radar active and a radar lock, then picks the one owning
 * the launcher with the smallest spawn-distance value, capped at 25.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ControllerTracker.class)
public abstract class ControllerTrackerAaMixin {
    @Shadow
    private static Set<StabilizerControllerBlockEntity> LOADED;

    /**
     * @reason Map a missile only to an active controller with a radar lock whose launcher is nearest its spawn point.
     */
    @Overwrite
    public static StabilizerControllerBlockEntity findForMianbaoAaMissile(Entity missile) {
        // Anything the compat check rejects gets no controller.
        if (!MianbaoAirDefenseCompat.isMissile(missile)) {
            return null;
        }
        StabilizerControllerBlockEntity best = null;
        // Only launchers scoring 25 or less qualify, and each match tightens the bar.
        double bestDistance = 25.0D;
        synchronized (LOADED) {
            // Iterates a snapshot taken while holding the set's lock.
            for (StabilizerControllerBlockEntity controller : Set.copyOf(LOADED)) {
                Level level = controller.getLevel();
                if (controller.isRemoved()
                        || level == null
                        || level.getServer() != missile.level().getServer()
                        || !level.dimension().equals(missile.level().dimension())
                        || !controller.isRadarActive()
                        || !firecontrolcompat$hasRadarLock(controller)) {
                    continue;
                }
                for (BindingRef launcher : controller.getAaMissileLaunchers()) {
                    double distance = MianbaoAirDefenseCompat.getLauncherSpawnDistanceSqr(level, launcher, missile);
                    // Using <= means a tie goes to the launcher seen later.
                    if (distance <= bestDistance) {
                        bestDistance = distance;
                        best = controller;
                    }
                }
            }
        }
        // Null when no launcher of any eligible controller scores within range.
        return best;
    }

    private static boolean firecontrolcompat$hasRadarLock(StabilizerControllerBlockEntity controller) {
        // A resolved locked sub-level counts as a lock by itself.
        if (controller.getRadarLockedSubLevel() != null) {
            return true;
        }
        // Otherwise the locked id must still have a radar contact, so a stale id alone is not a
        // lock.
        java.util.UUID locked = controller.getRadarLockedSubLevelId();
        return locked != null && controller.getRadarContact(locked) != null;
    }
}
