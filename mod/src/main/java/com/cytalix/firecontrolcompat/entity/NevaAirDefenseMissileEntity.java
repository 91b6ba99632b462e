/*
 * Runs a server-side speed cap and steering pass over every live air-defence missile of this
 * class. Each new instance joins a weakly referenced shared set. The static scaleGuidedVelocity
 * walks that set and reads each flagged missile's world velocity. It caps the speed and, for
 * radar-guided missiles, turns the velocity toward the target centre held by the bound controller.
 * Removal takes the missile out of the set, so later passes skip it.
 */
package com.cytalix.firecontrolcompat.entity;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.BeamMissileRegistry;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 涅瓦防空导弹。
 *
 * <p>带有防空或瞄准镜引导标记的导弹，由 {@link #scaleGuidedVelocity()} 通过
 * {@link com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat#getWorldVelocity} /
 * {@link com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat#setWorldVelocity}
 * 读写世界速度：速度先被限幅，防空模式下再按坐标控制器雷达记录中的目标实时位置转向。
 * 该导弹没有发射加速，也不使用 {@link #guidancePoint()} 的引导点。</p>
 */
public class NevaAirDefenseMissileEntity extends BeamRidingMissileEntity {
    /**
     * 受引导导弹的速度上限，单位 block/tick。
     */
    public static final double TOP_SPEED = 34.03;

    /**
     * 每次限幅时速度最多放大的倍数。
     */
    public static final double SPEED_SCALE = 1.499;

    /** 每次调用最多向目标转过的角度（度）。 */
    private static final double EXTRA_STEER_DEGREES = 7.5;

    /** 本 mod 所有已生成的防空导弹弱引用。 */
    private static final Set<NevaAirDefenseMissileEntity> ACTIVE =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Registration happens in the constructor, so every instance, client or server, enters ACTIVE;
     * the weak keys let collected entities drop out even if remove is never called.
     */
    public NevaAirDefenseMissileEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        ACTIVE.add(this);
    }

    /**
     * 对服务端所有带引导标记的防空导弹限幅速度，并在防空模式下把速度方向
     * 向雷达记录中的目标实时位置转动，每次最多 {@link #EXTRA_STEER_DEGREES} 度。
     */
    public static void scaleGuidedVelocity() {
        // A synchronizedSet must be locked by hand while iterating, or a concurrent add or remove
        // could break the loop.
        synchronized (ACTIVE) {
            for (NevaAirDefenseMissileEntity missile : ACTIVE) {
                if (missile == null || missile.isRemoved() || !missile.isAlive()
                        || missile.level().isClientSide()) {
                    continue;
                }
                CompoundTag data = missile.getPersistentData();
                // Only missiles carrying either guidance flag in persistent data are touched;
                // unflagged ones keep their velocity untouched.
                if (!data.getBoolean("CreateFireControlAaGuided")
                        && !data.getBoolean("CreateFireControlDisplayGuided")) {
                    continue;
                }
                Vec3 vel = MianbaoMissileCompat.getWorldVelocity(missile);
                // Example: len 10 gives factor min(1.499, 3.403) = 1.499, so speed 14.99; len 30
                // gives min(1.499, 1.134), so speed 34.03.
                double len = vel.length();
                // A near-zero velocity has no direction to scale or normalize, so the missile is
                // left as is and nothing is written back.
                if (len < 1.0E-8) {
                    continue;
                }
                // 速度最多放大 SPEED_SCALE 倍，且不超过 TOP_SPEED。
                vel = vel.scale(Math.min(SPEED_SCALE, TOP_SPEED / len));

                // 没有目标位置时不转向，只保持限速后的当前方向。
                Vec3 targetCenter = missile.firecontrolcompat$aaTargetCenter();
                if (targetCenter != null) {
                    Vec3 dir = targetCenter.subtract(
                            com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat.getWorldPosition(missile));
                    if (dir.lengthSqr() >= 1.0E-8) {
                        Vec3 curDir = vel.normalize();
                        Vec3 desDir = dir.normalize();
                        double curSpeed = vel.length();

                        // Rounding can push the dot product of two unit vectors slightly past ±1,
                        // which would make acos return NaN.
                        double cos = Mth.clamp(curDir.dot(desDir), -1.0, 1.0);
                        double angle = Math.acos(cos);
                        // Directions already aligned need no turn; the capped velocity is still
                        // written below.
                        if (angle > 1.0E-6) {
                            // 按转角上限在当前方向与目标方向之间线性插值。
                            double step = Math.min(Math.toRadians(EXTRA_STEER_DEGREES), angle);
                            // Example: angle 30°, step 7.5°, t = 0.25; when angle is under 7.5°, t
                            // = 1 and the new direction is the target direction.
                            double t = step / angle;
                            Vec3 newDir = curDir.scale(1.0 - t).add(desDir.scale(t));

                            // Guards against a blended vector too short to normalize.
                            if (newDir.lengthSqr() >= 1.0E-8) {
                                // 方向归一化后乘回当前速度大小。
                                vel = newDir.normalize().scale(curSpeed);
                            }
                        }
                    }
                }
                // Written back even when no steering happened, so the speed cap applies every
                // pass.
                MianbaoMissileCompat.setWorldVelocity(missile, vel);
            }
        }
    }

    /**
     * 防空导弹的目标中心：按弹上记录的坐标控制器位置与子层级查找已加载的控制器，
     * 返回其雷达记录中目标的 {@code center()}。未处于防空引导、控制器未加载、
     * 目标不在雷达记录中或数据异常时返回 null。
     */
    private Vec3 firecontrolcompat$aaTargetCenter() {
        CompoundTag data = getPersistentData();
        if (data.getBoolean("CreateFireControlAaGuided")
                && data.hasUUID("CreateFireControlAaTarget")) {
            try {
                java.util.UUID targetId = data.getUUID("CreateFireControlAaTarget");
                // The controller position is stored as a packed long and unpacked with
                // BlockPos.of.
                net.minecraft.core.BlockPos controllerPos = net.minecraft.core.BlockPos.of(
                        data.getLong("CreateFireControlAaController"));
                boolean controllerSubLevelKnown = data
                        .getBoolean("CreateFireControlAaControllerSubLevelKnown");
                UUID controllerSubLevel = data.hasUUID("CreateFireControlAaControllerSubLevel")
                        ? data.getUUID("CreateFireControlAaControllerSubLevel") : null;
                // Lookup uses the missile, the stored position and the sub-level data; the boolean
                // says whether the stored sub-level should be relied on.
                com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity ctrl =
                        com.hooya.stabilizedturret.content.controller.ControllerTracker
                                .findLoadedForMissile(this,
                                        controllerPos, controllerSubLevel, controllerSubLevelKnown);
                if (ctrl == null) {
                    // 绑定的控制器未加载：本次不转向。
                    return null;
                }
                var contact = ctrl.getRadarContact(targetId);
                return contact == null ? null : contact.center();
            } catch (Throwable ignored) {
                return null; // 弹上数据异常：本次不转向
            }
        }
        return null;
    }

    @Override
    protected Item missileItem() {
        return BeamMissileRegistry.NEVA_MISSILE.get();
    }

    @Override
    protected Vec3 guidancePoint() {
        // No guidance point; direction changes for this missile come from scaleGuidedVelocity.
        return null;
    }

    @Override
    protected double guidanceSpeed() {
        // Guidance speed matches the cap used in scaleGuidedVelocity.
        return TOP_SPEED;
    }

    @Override
    protected float explosionStrength() {
        return 48.0F;
    }

    @Override
    protected boolean hasLaunchBoost() {
        return false;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Leaving ACTIVE before the base removal keeps the missile out of later passes at once.
        ACTIVE.remove(this);
        super.remove(reason);
    }
}
