/*
 * Hands a torpedo its controller's launch settings and target at the moment it is created. arm
 * runs at firing and stores one pending Mark in a static field, and the next apply call consumes
 * it, so the two must run in that order with no other firing between them. clear discards a mark
 * that no torpedo took. designateFromTube skips the pending mark and reads the tube's controller
 * directly. Lookups swallow exceptions, which yields no target rather than stopping the shot.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.PhysicsGroups;
import com.cytalix.firecontrolcompat.sonar.SonarLockStore;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/**
 * 开火时按炮所接控制器的锁定为鱼雷标定目标，并带上控制器的发射参数。
 * <p>
 * 目标来源依次为：声纳锁；雷达锁定的机体中心；光学锁框中心。
 */
public final class TorpedoDesignation {

    /**
     * at is the target point and body the physics body id, or null for a plain point. settings is
     * null in marks from markFor and is filled in by arm.
     */
    private record Mark(Vec3 at, UUID body, TorpedoLaunchSettings.Values settings) {}

    /** 开火时存下、生成弹体时取走的标定。 */
    private static Mark pending;

    private TorpedoDesignation() {
    }

    /** 开火时读取控制器的锁定与设置并存下；失败只丢掉标定。 */
    public static void arm(final Level level, final PitchOrientedContraptionEntity contraption) {
        // Cleared first, so a client-side, null or failed arm never leaves an older mark for the
        // next torpedo.
        pending = null;
        if (level == null || level.isClientSide || contraption == null) return;
        try {
            final TorpedoLaunchSettings.Values settings = settingsFor(level, contraption);
            // If anything here throws, pending stays null and the next torpedo gets neither
            // settings nor a target.
            final Mark loaded = markFor(level, controllerFor(contraption));
            pending = new Mark(loaded.at(), loaded.body(), settings);
            if (loaded.at() != null) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] torpedo tube laid its wire on {}",
                        loaded.body() == null ? "the locked point" : "hull " + loaded.body());
            }
        } catch (final Throwable ignored) {
        }
    }

    /** 线导鱼雷：应用发射设置，有目标时一并标定。 */
    public static void apply(final WireGuidedTorpedoProjectile torpedo) {
        // Taken even when the torpedo is null, so one mark never serves two projectiles.
        final Mark mark = take();
        if (mark == null || torpedo == null) return;
        torpedo.applyLaunchSettings(mark.settings());
        if (mark.at() != null) torpedo.designate(mark.body(), mark.at());
    }

    /** 声导鱼雷：只应用发射设置。 */
    public static void apply(final AcousticTorpedoProjectile torpedo) {
        final Mark mark = take();
        if (mark == null || torpedo == null) return;
        torpedo.applyLaunchSettings(mark.settings());
    }

    /**
     * A sonar lock wins outright and carries a body only when it is a hull lock. Next comes the
     * radar-locked body's bounding-box centre. If that is missing, the optical box centre is used;
     * this keeps the radar id if there is one, otherwise it takes the body at that point. No
     * controller or no lock gives a null point.
     */
    private static Mark markFor(final Level level, final StabilizerControllerBlockEntity controller) {
        if (controller == null) return new Mark(null, null, null);
        final SonarLockStore.Lock lock = SonarLockStore.of(level, controller);
        if (lock != null) {
            final Vec3 at = lock.position();
            return new Mark(at, lock.hull() ? bodyAt(level, at) : null, null);
        }
        UUID body = controller.getRadarLockedSubLevelId();
        Vec3 at = hullCentre(level, body);
        if (at == null) {
            final AABB optical = controller.getOpticalLockBounds();
            if (optical != null) {
                at = optical.getCenter();
                if (body == null) body = bodyAt(level, at);
            }
        }
        return new Mark(at, body, null);
    }

    /** 从发射管所接的控制器直接为线导鱼雷标定目标。 */
    public static void designateFromTube(final Level level, final BlockEntity tube,
            final AcousticTorpedoProjectile torpedo) {
        // Only wire-guided torpedoes take a target; no launch settings are applied on this path.
        if (level == null || tube == null || !(torpedo instanceof WireGuidedTorpedoProjectile wired)) return;
        try {
            final Mark mark = markFor(level, TorpedoTubeBinding.controller(tube));
            if (mark.at() == null) return;
            wired.designate(mark.body(), mark.at());
        } catch (final Throwable ignored) {
        }
    }

    /** 取走存下的标定，没有时返回 null。 */
    private static Mark take() {
        final Mark mark = pending;
        pending = null;
        return mark;
    }

    /**
     * Discards any armed mark that no apply call has consumed.
     */
    public static void clear() {
        pending = null;
    }

    /**
     * A contraption with no matching controller gets the global defaults from plain.
     */
    private static TorpedoLaunchSettings.Values settingsFor(final Level level,
            final PitchOrientedContraptionEntity contraption) {
        try {
            final StabilizerControllerBlockEntity controller = controllerFor(contraption);
            if (controller == null) return TorpedoLaunchSettings.plain();
            return TorpedoLaunchSettings.forController(level, controller);
        } catch (final Throwable ignored) {
            // 读不到控制器设置就走默认值，不阻断开火。
            return TorpedoLaunchSettings.plain();
        }
    }

    /**
     * Returns the first block entity in a mounted-cannon contraption that carries a tube binding,
     * or null for other contraptions.
     */
    private static BlockEntity tubeOf(final PitchOrientedContraptionEntity contraption) {
        try {
            if (!(contraption.getContraption() instanceof AbstractMountedCannonContraption mcc)) return null;
            for (final BlockEntity be : mcc.presentBlockEntities.values()) {
                if (TorpedoTubeBinding.isBound(be)) return be;
            }
        } catch (final Throwable ignored) {
        }
        return null;
    }

    /**
     * 炮所接的控制器：先看已绑定发射管所接的控制器，否则在已加载的控制器中找唯一控制该炮的一个；
     * 有多个时返回 null。
     */
    private static StabilizerControllerBlockEntity controllerFor(final PitchOrientedContraptionEntity contraption) {
        final BlockEntity tube = tubeOf(contraption);
        if (tube != null) {
            StabilizerControllerBlockEntity wired = TorpedoTubeBinding.controller(tube);
            if (wired != null) return wired;
        }
        StabilizerControllerBlockEntity match = null;
        // Skips removed or level-less controllers and any whose check throws. If two distinct
        // controllers both control the cannon, the result is null, so neither supplies settings or
        // a target.
        for (final StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            if (controller == null || controller.isRemoved() || controller.getLevel() == null) continue;
            try {
                if (!controller.controlsCannonContraption(contraption)) continue;
            } catch (final Throwable ignored) {
                continue;
            }
            if (match != null && match != controller) return null;
            match = controller;
        }
        return match;
    }

    /** 机体包围盒中心。 */
    private static Vec3 hullCentre(final Level level, final UUID hull) {
        // Unknown ids or errors give null, which markFor treats as having no radar point.
        if (hull == null) return null;
        try {
            final SubLevel sub = PhysicsGroups.resolve(level, hull);
            return sub == null ? null : sub.boundingBox().toMojang().getCenter();
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first non-null body id that PhysicsGroups reports for the point (called with
     * 0.5), or null.
     */
    private static UUID bodyAt(final Level level, final Vec3 at) {
        try {
            for (final UUID body : PhysicsGroups.bodiesContaining(level, at, 0.5D)) {
                if (body != null) return body;
            }
        } catch (final Throwable ignored) {
        }
        return null;
    }

}
