package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.BombRackCompat;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.StrikePoints;
import com.cytalix.firecontrolcompat.laser.LaserSpots;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Integrates the world-space strike point with the controller's ground targeting
 * and routes air-to-ground releases to bound bomb racks.
 *
 *   • {@code getAirToGroundTargetSnapshot} reports the strike point as a lock when
 *     there is no other lock and pod view is off.
 *   • {@code resolveGroundTarget} returns the strike point while the requested id
 *     is {@link #FIRE_CONTROL_COMPAT_STRIKE}.
 *   • {@code cycleAircraftWeapon} advances the bomb-rack selection.
 *   • {@code fireNextAircraftMissile} releases loaded bomb racks instead of the
 *     vanilla missile where possible.
 */
@Mixin(StabilizerControllerBlockEntity.class)
public abstract class StabilizerControllerStrikeMixin {

    // Fixed id for the synthetic strike target.
    private static final UUID FIRE_CONTROL_COMPAT_STRIKE =
        UUID.fromString("6f6b4c1e-51a9-4c6f-9f39-2a5a1b8f0d11");

    /**
     * Fills in only an empty result. An existing lock or pod view always takes precedence over the
     * strike point.
     */
    @Inject(method = "getAirToGroundTargetSnapshot", at = @At("RETURN"), cancellable = true, require = 0)
    private void firecontrolcompat$strikePointAsLock(CallbackInfoReturnable<StabilizerControllerBlockEntity.GroundTargetSnapshot> cir) {
        StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity)(Object)this;
        // Only fill in when there is no lock and pod view is off.
        if (cir.getReturnValue() != null || self.isPodViewEnabled()) return;
        Vec3 point = StrikePoints.pointOf(self);
        if (point == null) return;
        cir.setReturnValue(firecontrolcompat$snapshot(point));
    }

    @Inject(method = "resolveGroundTarget", at = @At("HEAD"), cancellable = true, require = 0)
    private void firecontrolcompat$resolveStrikePoint(UUID id, Set<UUID> nameplates,
                                                      CallbackInfoReturnable<StabilizerControllerBlockEntity.GroundTargetSnapshot> cir) {
        // Other ids, and the strike id while no point is set, fall through to the original lookup.
        if (id == null || !FIRE_CONTROL_COMPAT_STRIKE.equals(id)) return;
        Vec3 point = StrikePoints.pointOf((StabilizerControllerBlockEntity)(Object)this);
        if (point != null) cir.setReturnValue(firecontrolcompat$snapshot(point));
    }

    /**
     * Runs at HEAD, so the check sees the weapon selected before the controller cycles it.
     */
    @Inject(method = "cycleAircraftWeapon", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$cycleBombSelection(CallbackInfo ci) {
        StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity)(Object)this;
        Level level = self.getLevel();
        if (level == null) return;
        if (self.getSelectedAircraftWeapon() != MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) return;
        FireControlCompat.LOGGER.info("[firecontrolcompat] weapon cycle probe selected={} racks={}",
                self.getSelectedAircraftWeapon(), self.getAircraftMissileRacks().size());
        // Advance the selection among the bound bomb racks.
        BombRackCompat.cycleSelection(level, self.getBlockPos(), self.getAircraftMissileRacks());
    }

    /**
     * The vanilla missile is cancelled only on the paths below that call ci.cancel(). Every other
     * return lets it fire.
     */
    @Inject(method = "fireNextAircraftMissile", at = @At("HEAD"), cancellable = true, require = 0)
    private void firecontrolcompat$releaseBombRack(CallbackInfo ci) {
        StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity)(Object)this;
        Level level = self.getLevel();
        if (level == null) return;

        List<BindingRef> allRacks = self.getAircraftMissileRacks();
        boolean loadedBombRack = false;
        for (BindingRef rack : allRacks) {
            if (BombRackCompat.isLoadedBombRack(level, rack)) {
                loadedBombRack = true;
                break;
            }
        }
        // With no loaded bomb rack, the vanilla missile release proceeds.
        if (!loadedBombRack) {
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] bomb release idle racks={} ids={} selected={}",
                    allRacks.size(), BombRackCompat.describeRacks(level, allRacks),
                    self.getSelectedAircraftWeapon());
            return; // no loaded bomb rack — leave the release to vanilla
        }

        // Bomb racks only release while the air-to-ground weapon is selected.
        MianbaoAircraftCompat.WeaponType selected = self.getSelectedAircraftWeapon();
        // With another weapon selected, vanilla fires even though a bomb rack is loaded.
        if (selected != MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] bomb release skipped selected={} racks={}",
                    selected, allRacks.size());
            return;
        }

        // Target sources: strike point, pod lock, or an active laser spot from this controller.
        boolean trainer = StrikePoints.isSet(self);
        boolean pod = BombRackCompat.hasPodLock(self);
        boolean lasing = LaserSpots.painting(LaserSpots.codeFor(self));
        boolean haveTarget = trainer || pod || lasing;
        // When loadedEntries is non-empty, fireSelected owns the release. Vanilla is cancelled
        // whether or not anything was released.
        if (!BombRackCompat.loadedEntries(level, allRacks).isEmpty()) {
            boolean released = BombRackCompat.fireSelected(
                    level, self.getBlockPos(), allRacks, trainer, pod, lasing);
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] ground release selected-only released={} terminal={} pod={} lasing={} racks={}",
                    released, trainer, pod, lasing, allRacks.size());
            ci.cancel();
            return;
        }

        // Release the first loaded air-to-ground rack that can fire now; racks that need a
        // ground point without one are counted as pending.
        int pending = 0;
        // Fallback when loadedEntries is empty: try racks in binding order.
        for (BindingRef ref : allRacks) {
            if (MianbaoAircraftCompat.weaponAt(level, ref) != MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) continue;
            if (!BombRackCompat.isLoadedBombRack(level, ref)) continue;
            // Lasing alone does not clear a rack that needs a ground point. It needs a strike
            // point or a pod lock.
            if (!trainer && !pod && BombRackCompat.needsGroundPoint(level, ref)) {
                pending++;
                continue;
            }
            boolean released = BombRackCompat.fire(level, ref);
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] bomb release rack={} released={} aimed={} terminal={} pod={} lasing={} racks={}",
                    ref.pos(), released, haveTarget, trainer, pod, lasing, allRacks.size());
            // Only the first eligible rack is tried. If it fails to release, vanilla fires
            // instead.
            if (released) ci.cancel();
            return;
        }
        // Every loaded rack was pending, or none was eligible, so vanilla proceeds.
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] bomb release held steering={} racks={} terminal={} pod={} lasing={}",
                pending, allRacks.size(), trainer, pod, lasing);
    }

    /**
     * The snapshot is a 2-block cube centred on the point. For example, (10, 64, -3) gives a box
     * from (9, 63, -4) to (11, 65, -2). The strike id is both the primary id and the only member
     * of the set.
     */
    private static StabilizerControllerBlockEntity.GroundTargetSnapshot firecontrolcompat$snapshot(Vec3 point) {
        AABB tiny = new AABB(point.x - 1.0, point.y - 1.0, point.z - 1.0,
                             point.x + 1.0, point.y + 1.0, point.z + 1.0);
        UUID primary = FIRE_CONTROL_COMPAT_STRIKE;
        return new StabilizerControllerBlockEntity.GroundTargetSnapshot(
            primary, point, tiny, Set.of(primary));
    }
}
