/*
 * Lets a controller's strike point act as an air-to-ground target and routes aircraft weapon
 * release through bomb racks. When the native ground snapshot is empty and pod view is off, a
 * snapshot around the strike point is returned under a fixed UUID, and resolveGroundTarget maps
 * that same UUID back to a fresh snapshot. Weapon cycling forwards to bomb-rack selection while
 * direct air-to-ground is selected. Firing checks for loaded racks and lock state, then releases
 * native bombs or a single direct rack, cancelling the native launch only in those cases.
 */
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

@Mixin(StabilizerControllerBlockEntity.class)
public abstract class StabilizerControllerStrikeMixin {
    /**
     * Marks the strike-point target; the snapshot builder puts it in the snapshot and the resolve
     * hook matches against it, so both must use this one value.
     */
    private static final UUID FIRE_CONTROL_COMPAT_STRIKE =
            UUID.fromString("6f6b4c1e-51a9-4c6f-9f39-2a5a1b8f0d11");

    /** 无原生锁定且未开吊舱视角时，用打击点作为对地锁定。 */
    @Inject(method = "getAirToGroundTargetSnapshot", at = @At("RETURN"),
            cancellable = true, require = 0)
    private void firecontrolcompat$strikePointAsLock(
            CallbackInfoReturnable<StabilizerControllerBlockEntity.GroundTargetSnapshot> cir) {
        StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity) (Object) this;
        // A native lock always wins; the strike point only fills an empty result.
        if (cir.getReturnValue() != null) return;
        // With pod view on, no substitute target is supplied.
        if (self.isPodViewEnabled()) return;
        Vec3 point = StrikePoints.pointOf(self);
        if (point == null) return;
        cir.setReturnValue(firecontrolcompat$snapshot(point));
    }

    /** 把打击点的固定 UUID 解析为打击点快照。 */
    @Inject(method = "resolveGroundTarget", at = @At("HEAD"), cancellable = true, require = 0)
    private void firecontrolcompat$resolveStrikePoint(UUID id, Set<UUID> dragRequired,
            CallbackInfoReturnable<StabilizerControllerBlockEntity.GroundTargetSnapshot> cir) {
        // Any other id, or a cleared strike point, falls through to native resolution unchanged.
        if (id == null || !FIRE_CONTROL_COMPAT_STRIKE.equals(id)) return;
        Vec3 point = StrikePoints.pointOf((StabilizerControllerBlockEntity) (Object) this);
        if (point != null) cir.setReturnValue(firecontrolcompat$snapshot(point));
    }

    @Inject(method = "cycleAircraftWeapon", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$cycleBombSelection(CallbackInfo ci) {
        StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity) (Object) this;
        Level level = self.getLevel();
        if (level == null) return;
        // HEAD without cancel, so the native cycle still runs after the bomb-rack selection
        // advances.
        if (self.getSelectedAircraftWeapon() != MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) return;
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] weapon cycle probe selected={} racks={}",
                self.getSelectedAircraftWeapon(), self.getAircraftMissileRacks().size());
        BombRackCompat.cycleSelection(level, self.getBlockPos(), self.getAircraftMissileRacks());
    }

    /** 有装载的炸弹架时，按当前选择释放炸弹；释放了原生炸弹则取消原发射。 */
    @Inject(method = "fireNextAircraftMissile", at = @At("HEAD"), cancellable = true, require = 0)
    private void firecontrolcompat$releaseBombRack(CallbackInfo ci) {
        StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity) (Object) this;
        Level level = self.getLevel();
        if (level == null) return;
        var racks = self.getAircraftMissileRacks();
        boolean loaded = false;
        // Stops at the first loaded bomb rack; with none, the native missile launch goes ahead.
        for (BindingRef br : racks) {
            if (BombRackCompat.isLoadedBombRack(level, br)) { loaded = true; break; }
        }
        if (!loaded) {
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] bomb release idle racks={} ids={} selected={}",
                    racks.size(), BombRackCompat.describeRacks(level, racks),
                    self.getSelectedAircraftWeapon());
            return;
        }
        var sel = self.getSelectedAircraftWeapon();
        // True when the current selection is one of the native bomb selections known to
        // BombRackCompat.
        boolean fuzeCycle = BombRackCompat.isNativeBombSelection(sel);
        // Any other weapon type falls back to the native launch.
        if (sel != MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT && !fuzeCycle) {
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] bomb release skipped selected={} racks={}",
                    sel, racks.size());
            return;
        }

        boolean terminalLocked = StrikePoints.isSet(self);
        boolean podLocked = BombRackCompat.hasPodLock(self);
        boolean lasing = LaserSpots.painting(LaserSpots.codeFor(self));
        // The combined flag only appears in the per-rack log; the release rules below test the
        // terminal and pod locks separately.
        boolean locked = terminalLocked || podLocked || lasing;

        boolean hasNative = !BombRackCompat.loadedEntries(level, racks).isEmpty();
        if (hasNative) {
            // 原生炸弹选择时只从对应的挂架中释放。
            var named = fuzeCycle
                    ? BombRackCompat.racksForSelection(level, racks, sel)
                    : List.<BindingRef>of();
            // With no named racks (a direct selection, or no rack matching the choice), release is
            // chosen across all racks; otherwise one of the named racks fires.
            boolean fired = named.isEmpty()
                    ? BombRackCompat.fireSelected(level, self.getBlockPos(), racks,
                    terminalLocked, podLocked, lasing)
                    : BombRackCompat.fireOneOf(level, named,
                    terminalLocked, podLocked, lasing);
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] ground release selected-only released={} selected={}"
                            + " named={} terminal={} pod={} lasing={} racks={}",
                    fired, sel, named.size(), terminalLocked, podLocked, lasing, racks.size());
            // Cancelled even when nothing fired, so the native launch never runs while native
            // bombs are loaded.
            ci.cancel();
            return;
        }
        // 其余炸弹架：需要地面点却既无打击点也无吊舱锁定的挂架暂缓释放。
        int held = 0;
        for (BindingRef br : racks) {
            if (MianbaoAircraftCompat.weaponAt(level, br)
                    != MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) continue;
            if (!BombRackCompat.isLoadedBombRack(level, br)) continue;
            // The first rack with a strike point or pod lock, or one that needs no ground point,
            // fires and ends the call, so at most one rack releases per trigger; with rack A
            // needing a ground point, rack B not, and no lock, A is held and B fires.
            if (terminalLocked || podLocked || !BombRackCompat.needsGroundPoint(level, br)) {
                boolean fired = BombRackCompat.fire(level, br);
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] bomb release rack={} released={} aimed={} terminal={}"
                                + " pod={} lasing={} racks={}",
                        br.pos(), fired, locked, terminalLocked, podLocked, lasing, racks.size());
                // A failed release leaves the native launch to run.
                if (fired) ci.cancel();
                return;
            }
            held++;
        }
        // Reached when every loaded direct rack was held or skipped; the native launch is not
        // cancelled.
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] bomb release held steering={} racks={}"
                        + " terminal={} pod={} lasing={}",
                held, racks.size(), terminalLocked, podLocked, lasing);
    }

    private static StabilizerControllerBlockEntity.GroundTargetSnapshot firecontrolcompat$snapshot(Vec3 point) {
        // Builds a 2x2x2 box centered on the point; (10,64,-3) gives corners (9,63,-4) and
        // (11,65,-2).
        var bounds = new AABB(
                point.x - 1.0, point.y - 1.0, point.z - 1.0,
                point.x + 1.0, point.y + 1.0, point.z + 1.0);
        return new StabilizerControllerBlockEntity.GroundTargetSnapshot(
                FIRE_CONTROL_COMPAT_STRIKE, point, bounds,
                Set.of(FIRE_CONTROL_COMPAT_STRIKE));
    }
}
