/*
 * Extends the stabilizer controller's optical lock so it can hold compat missile entities as well
 * as living ones. In acquireOpticalLock, a redirect wraps the living-target ray search. When that
 * search finds nothing, it scans the aim ray for a missile and writes the lock fields directly.
 * HEAD injections on opticalLockTarget and getOpticalLockBounds resolve the stored lockedEntityId,
 * first through the server level and then through MathLocks, and return a position or box for
 * living targets and missiles. The accessors and invokers give these steps the controller's
 * private lock and aim state.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.OpticalBlockLockAccess;
import com.cytalix.firecontrolcompat.PodLinkSwitch;
import com.cytalix.firecontrolcompat.TargetClassifier;
import com.cytalix.firecontrolcompat.missile.MathLocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 光学锁定兼容挂载。三处接入点：
 *
 * <p>1. acquireOpticalLock 头：记录现场状态（日志）。
 * <br>2. acquireOpticalLock → findLivingTargetOnAimRay：未命中生物目标时，改为锁定射线上的
 *    兼容导弹实体。
 * <br>3. opticalLockTarget / getOpticalLockBounds 头：按锁定 id 查实体；导弹实体返回其
 *    解析出的位置/包围盒，取不到时退回实体 AABB。
 */
@Mixin(StabilizerControllerBlockEntity.class)
public abstract class OpticalLockCompatMixin implements OpticalBlockLockAccess {
    /**
     * This is the growth of the allowed ray offset per block of forward distance, on top of the
     * missile's radius. For example, at 200 blocks ahead it adds 3.5 blocks on each axis.
     */
    @Unique private static final double MISSILE_RAY_HALF_TAN = 0.0175D;

    /**
     * The lockedEntityId setter is what applyEntityLock uses to make a missile the lock target.
     * The getter is read by both HEAD injections and by hasBlockLock.
     */
    @Accessor("lockedEntityId") public abstract UUID firecontrolcompat$getLockedEntityId();
    @Accessor("lockedEntityId") public abstract void firecontrolcompat$setLockedEntityId(UUID id);
    @Accessor("lockedSubLevelId") public abstract void firecontrolcompat$setLockedSubLevelId(UUID id);
    @Accessor("lockedSubLevelId") public abstract UUID firecontrolcompat$getLockedSubLevelId();

    /** A lock held on neither an entity nor a structure is a lock on a block. */
    @Override
    public boolean firecontrolcompat$hasBlockLock() {
        return this.firecontrolcompat$getLockedEntityId() == null && this.firecontrolcompat$getLockedSubLevelId() == null;
    }
    @Accessor("lastAimSubLevelId") public abstract void firecontrolcompat$setLastAimSubLevelId(UUID id);
    @Accessor("lastAimSubLevelId") public abstract UUID firecontrolcompat$getLastAimSubLevelId();
    @Accessor("lockAimOffset") public abstract void firecontrolcompat$setLockAimOffset(Vec3 v);
    @Accessor("opticalLockAcquiredAt") public abstract void firecontrolcompat$setOpticalLockAcquiredAt(long v);
    @Accessor("opticalSearchUntil") public abstract void firecontrolcompat$setOpticalSearchUntil(long v);
    @Accessor("hasAimTarget") public abstract boolean firecontrolcompat$getHasAimTarget();
    @Accessor("hasAimRay") public abstract boolean firecontrolcompat$getHasAimRay();
    @Accessor("desiredWorldTarget") public abstract Vec3 firecontrolcompat$getDesiredWorldTarget();
    @Accessor("lastAimRayOrigin") public abstract Vec3 firecontrolcompat$getLastAimRayOrigin();
    @Accessor("lastAimRayDirection") public abstract Vec3 firecontrolcompat$getLastAimRayDirection();
    @Accessor("opticalSearchHalfTanX") public abstract double firecontrolcompat$getOpticalSearchHalfTanX();
    @Accessor("opticalSearchHalfTanY") public abstract double firecontrolcompat$getOpticalSearchHalfTanY();

    /**
     * Calling the original living search through this invoker keeps its normal behaviour inside
     * the redirect.
     */
    @Invoker("findLivingTargetOnAimRay")
    public abstract LivingEntity firecontrolcompat$invokeFindLivingTargetOnAimRay(ServerPlayer player);
    @Invoker("getAimOrigin") public abstract Vec3 firecontrolcompat$invokeGetAimOrigin();
    @Invoker("ownControlledSubLevelIds") public abstract Set<UUID> firecontrolcompat$invokeOwnControlledSubLevelIds();
    @Invoker("isTargetAtLeastPartlyVisible")
    public abstract boolean firecontrolcompat$invokeIsTargetAtLeastPartlyVisible(
        Vec3 origin, Vec3 target, AABB bounds, UUID selfId, Set<UUID> selfLevels);
    @Invoker("resetOpticalOcclusion") public abstract void firecontrolcompat$invokeResetOpticalOcclusion();
    @Invoker("hasInputConfigured") public abstract boolean firecontrolcompat$invokeHasInputConfigured(int input);
    @Invoker("findSeatedGunner") public abstract ServerPlayer firecontrolcompat$invokeFindSeatedGunner();

    @Inject(method = "acquireOpticalLock", at = @At("HEAD"))
    private void firecontrolcompat$acquireOpticalLockHead(ServerPlayer player, CallbackInfo ci) {
        // This logs at info level on every lock attempt, not rate-limited.
        FireControlCompat.LOGGER.info(
            "[firecontrolcompat] acquire optical lock head: hasAimTarget={} hasAimRay={} lastAimSubLevelId={} podView={}",
            this.firecontrolcompat$getHasAimTarget(),
            this.firecontrolcompat$getHasAimRay(),
            this.firecontrolcompat$getLastAimSubLevelId(),
            ((StabilizerControllerBlockEntity) (Object) this).isPodViewEnabled());
    }

    /**
     * This replaces only the findLivingTargetOnAimRay call inside acquireOpticalLock. The rest of
     * that method still runs with whatever this returns.
     */
    @Redirect(
        method = "acquireOpticalLock",
        at = @At(
            value = "INVOKE",
            target = "Lcom/hooya/stabilizedturret/content/controller/StabilizerControllerBlockEntity;findLivingTargetOnAimRay(Lnet/minecraft/server/level/ServerPlayer;)Lnet/minecraft/world/entity/LivingEntity;"))
    private LivingEntity firecontrolcompat$acquireOpticalLockTarget(
        StabilizerControllerBlockEntity self, ServerPlayer player) {
        LivingEntity living = this.firecontrolcompat$invokeFindLivingTargetOnAimRay(player);
        // The missile scan runs only when no living target was hit, so living targets always take
        // priority.
        Entity missileTarget = living == null ? this.firecontrolcompat$findMissileOnAimRay(player) : null;
        FireControlCompat.LOGGER.info(
            "[firecontrolcompat] optical lock acquire attempt: hasAimTarget={} hasAimRay={} living={} missile={} lastAimSubLevelId={}",
            this.firecontrolcompat$getHasAimTarget(),
            this.firecontrolcompat$getHasAimRay(),
            living != null,
            missileTarget != null,
            this.firecontrolcompat$getLastAimSubLevelId());
        if (living != null) {
            return living;
        }
        // The missile lock is written here rather than returned, because the redirected call's
        // return type only allows a LivingEntity.
        if (missileTarget != null) {
            this.firecontrolcompat$applyEntityLock(player, missileTarget.getUUID());
        }
        // The caller receives null, the same value as a miss, even though a missile lock may
        // already be set.
        return null;
    }

    @Inject(method = "opticalLockTarget", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$opticalLockTargetHead(CallbackInfoReturnable<Vec3> cir) {
        Level level = ((StabilizerControllerBlockEntity) (Object) this).getLevel();
        // With no level there is nothing to resolve, so null is returned and the original method
        // is skipped.
        if (level == null) {
            cir.setReturnValue(null);
            return;
        }
        UUID id = this.firecontrolcompat$getLockedEntityId();
        if (id == null) return; // no entity lock: the original method runs
        // Entity lookup by UUID needs a ServerLevel, so any other level returns null.
        if (!(level instanceof ServerLevel serverLevel)) {
            cir.setReturnValue(null);
            return;
        }
        Entity entity = serverLevel.getEntity(id);
        // If the server lookup misses, or the entity is dead or removed, the lock is retried
        // through MathLocks.resolve with the same id.
        if (entity == null || !entity.isAlive() || entity.isRemoved()) entity = MathLocks.resolve(level, id);
        if (entity == null || !entity.isAlive() || entity.isRemoved()) {
            cir.setReturnValue(null);
            return;
        }
        boolean mathMissile = MathLocks.isMathMissile(entity);
        // Only living entities, compat missiles and MathLocks missiles yield a position; a lock on
        // any other entity type returns null.
        if (!(entity instanceof LivingEntity)
            && !TargetClassifier.isCompatMissile(entity)
            && !mathMissile) {
            cir.setReturnValue(null);
            return;
        }
        if (entity instanceof LivingEntity) {
            cir.setReturnValue(entity.getBoundingBox().getCenter());
            return;
        }
        // The missile position falls back in order: MathLocks' resolved position, then
        // MianbaoMissileCompat's world position, then the centre of the entity's AABB.
        Vec3 world = MathLocks.position(entity);
        if (world == null) world = MianbaoMissileCompat.getWorldPosition(entity);
        if (world == null) world = entity.getBoundingBox().getCenter();
        // Each position query re-reports the math missile as selectable through the optical path.
        if (mathMissile) MathLocks.reportSelectable(entity, "optical");
        cir.setReturnValue(world);
    }

    /**
     * This resolves and filters the lock exactly as opticalLockTarget does, but answers with a box
     * instead of a point.
     */
    @Inject(method = "getOpticalLockBounds", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$opticalLockBoundsHead(CallbackInfoReturnable<AABB> cir) {
        Level level = ((StabilizerControllerBlockEntity) (Object) this).getLevel();
        if (level == null) {
            cir.setReturnValue(null);
            return;
        }
        UUID id = this.firecontrolcompat$getLockedEntityId();
        if (id == null) return;
        if (!(level instanceof ServerLevel serverLevel)) {
            cir.setReturnValue(null);
            return;
        }
        Entity entity = serverLevel.getEntity(id);
        if (entity == null || !entity.isAlive() || entity.isRemoved()) entity = MathLocks.resolve(level, id);
        if (entity == null || !entity.isAlive() || entity.isRemoved()) {
            cir.setReturnValue(null);
            return;
        }
        boolean mathMissile = MathLocks.isMathMissile(entity);
        if (!(entity instanceof LivingEntity)
            && !TargetClassifier.isCompatMissile(entity)
            && !mathMissile) {
            cir.setReturnValue(null);
            return;
        }
        if (entity instanceof LivingEntity) {
            cir.setReturnValue(entity.getBoundingBox());
            return;
        }
        AABB bounds = MathLocks.bounds(entity);
        // A missile without a MathLocks box falls back to its own entity AABB.
        cir.setReturnValue(bounds != null ? bounds : entity.getBoundingBox());
    }

    @Unique
    private void firecontrolcompat$applyEntityLock(ServerPlayer player, UUID entityId) {
        // Clearing the sub-level and last-aim sub-level ids makes the entity lock the only lock,
        // so hasBlockLock now returns false.
        this.firecontrolcompat$setLockedEntityId(entityId);
        this.firecontrolcompat$setLockedSubLevelId(null);
        this.firecontrolcompat$setLastAimSubLevelId(null);
        this.firecontrolcompat$setLockAimOffset(Vec3.ZERO);
        Level level = ((StabilizerControllerBlockEntity) (Object) this).getLevel();
        if (level != null) this.firecontrolcompat$setOpticalLockAcquiredAt(level.getGameTime());
        this.firecontrolcompat$invokeResetOpticalOcclusion();
        // Long.MIN_VALUE lies before any game time value.
        this.firecontrolcompat$setOpticalSearchUntil(Long.MIN_VALUE);
        Entity locked = MathLocks.resolve(level, entityId);
        if (locked != null && MathLocks.isMathMissile(locked)) MathLocks.reportSelectable(locked, "optical");
        // Passing true shows the message in the action-bar overlay rather than in chat.
        player.displayClientMessage(Component.literal("已锁定目标"), true);
    }

    /**
     * 在当前瞄准射线上找最贴近射线、且至少部分可见的兼容导弹（1024 格内）。
     * 联动开关关闭或吊舱视角开启时跳过。
     */
    @Unique
    private Entity firecontrolcompat$findMissileOnAimRay(ServerPlayer player) {
        // The scan is skipped when PodLinkSwitch is off or pod view is enabled.
        if (!PodLinkSwitch.enabled()) return null;
        StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity) (Object) this;
        if (self.isPodViewEnabled()) return null;
        ServerLevel level = player.serverLevel();
        Vec3 origin;
        Vec3 forward;
        // The aim direction is chosen in order: the last aim ray if one exists and is non-zero,
        // then the measured aim direction from the aim origin, then the line from the player's eye
        // to the desired world target.
        if (this.firecontrolcompat$getHasAimRay()
            && this.firecontrolcompat$getLastAimRayDirection().lengthSqr() > 1.0E-8D) {
            origin = this.firecontrolcompat$getLastAimRayOrigin();
            forward = this.firecontrolcompat$getLastAimRayDirection().normalize();
        } else {
            Vec3 measured = self.getMeasuredAimDirection();
            if (measured != null && measured.lengthSqr() > 1.0E-8D) {
                origin = this.firecontrolcompat$invokeGetAimOrigin();
                forward = measured;
            } else {
                origin = player.getEyePosition();
                forward = this.firecontrolcompat$getDesiredWorldTarget().subtract(origin);
            }
        }
        // If the desired target sits at the eye position, the direction is zero and no scan is
        // possible.
        if (forward.lengthSqr() < 1.0E-8D) return null;
        forward = forward.normalize();

        // Crossing with world up fails when aiming straight up or down, because forward (0,1,0)
        // gives a zero vector, so the X axis is used instead.
        Vec3 side = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-8D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.normalize();
        // side × forward gives an up vector perpendicular to both, which completes the ray's local
        // frame.
        Vec3 up = side.cross(forward).normalize();
        Set<UUID> selfLevels = this.firecontrolcompat$invokeOwnControlledSubLevelIds();
        List<Entity> candidates = new ArrayList<>();
        // The search box extends 1024 blocks from the origin on each axis.
        AABB searchBox = new AABB(origin, origin).inflate(1024.0D);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, searchBox,
            e -> e.isAlive() && !e.isRemoved())) {
            if (TargetClassifier.isCompatMissile(entity)) candidates.add(entity);
        }
        // MathLocks rounds are added even when they fall outside the box, and contains() keeps
        // duplicates out of the list.
        for (Entity entity : MathLocks.rounds(level)) {
            if (entity == null || !entity.isAlive() || entity.isRemoved() || candidates.contains(entity)) continue;
            candidates.add(entity);
        }

        Entity best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        double bestForward = Double.POSITIVE_INFINITY;
        for (Entity entity : candidates) {
            Vec3 center = entity.getBoundingBox().getCenter();
            Vec3 toTarget = center.subtract(origin);
            double fwd = toTarget.dot(forward);
            // Candidates behind the origin or beyond 1024 blocks along the ray are dropped.
            if (fwd <= 0.0D || fwd > 1024.0D) continue;
            AABB bb = entity.getBoundingBox();
            // The radius is half the box diagonal; a 1×1×1 box gives about 0.866.
            double radius = 0.5D * Math.sqrt(
                bb.getXsize() * bb.getXsize()
                    + bb.getYsize() * bb.getYsize()
                    + bb.getZsize() * bb.getZsize());
            double localX = Math.abs(toTarget.dot(side));
            double localY = Math.abs(toTarget.dot(up));
            double allowedX = radius + MISSILE_RAY_HALF_TAN * fwd;
            double allowedY = radius + MISSILE_RAY_HALF_TAN * fwd;
            if (localX > allowedX || localY > allowedY) continue;
            // The score is 0 on the ray and 1 at the edge of the allowed window. For example,
            // radius 0.5 at fwd 200 gives an allowed offset of 4.0, so localX 2 scores 0.5.
            double score = Math.max(
                localX / Math.max(0.0001D, allowedX),
                localY / Math.max(0.0001D, allowedY));
            // If two scores are within 1e-6 of each other, the nearer candidate along the ray
            // wins.
            boolean better = score < bestScore - 1.0E-6D
                || (Math.abs(score - bestScore) <= 1.0E-6D && fwd < bestForward);
            if (!better) continue;
            // 被遮挡到完全不可见的导弹不选为锁定目标。
            if (!this.firecontrolcompat$invokeIsTargetAtLeastPartlyVisible(
                origin, center, bb, null, selfLevels)) continue;
            best = entity;
            bestScore = score;
            bestForward = fwd;
        }
        // This is null when no candidate passed the window and visibility checks.
        return best;
    }
}
