/*
 * Extends the stabilizer controller's optical lock to compat missiles. The redirect inside
 * acquireOpticalLock runs the original living-entity search first. Only if that finds nothing does
 * it scan a narrow cone around the aim ray for a visible compat missile, and a hit is written
 * straight into the lock fields through the accessors. The head injections on opticalLockTarget
 * and getOpticalLockBounds then check any stored entity lock on the server. Unknown, dead or
 * removed entities and client worlds give null, living targets are answered directly, and missile
 * locks fall through to the original bodies.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.PodLinkSwitch;
import com.cytalix.firecontrolcompat.TargetClassifier;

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

// Lets the stabilizer controller's optical lock also take compat missiles: when no living
// entity lies on the aim ray, the best visible missile inside a narrow corridor around the
// ray is locked instead. opticalLockTarget and getOpticalLockBounds defer to the original
// method for such missile locks.
@Mixin(StabilizerControllerBlockEntity.class)
public abstract class OpticalLockCompatMixin {
    // Tangent of the half-angle of the missile search corridor around the aim ray (about 1 degree).
    @Unique
    private static final double MISSILE_RAY_HALF_TAN = 0.0175d;

    /**
     * Each accessor and invoker below reaches the private controller member named in its string.
     * They are how this mixin reads the aim state and writes the lock state.
     */
    @Accessor("lockedEntityId")
    public abstract UUID firecontrolcompat$getLockedEntityId();

    @Accessor("lockedEntityId")
    public abstract void firecontrolcompat$setLockedEntityId(UUID value);

    @Accessor("lockedSubLevelId")
    public abstract void firecontrolcompat$setLockedSubLevelId(UUID value);

    @Accessor("lastAimSubLevelId")
    public abstract void firecontrolcompat$setLastAimSubLevelId(UUID value);

    @Accessor("lastAimSubLevelId")
    public abstract UUID firecontrolcompat$getLastAimSubLevelId();

    @Accessor("lockAimOffset")
    public abstract void firecontrolcompat$setLockAimOffset(Vec3 value);

    @Accessor("opticalLockAcquiredAt")
    public abstract void firecontrolcompat$setOpticalLockAcquiredAt(long value);

    @Accessor("opticalSearchUntil")
    public abstract void firecontrolcompat$setOpticalSearchUntil(long value);

    @Accessor("hasAimTarget")
    public abstract boolean firecontrolcompat$getHasAimTarget();

    @Accessor("hasAimRay")
    public abstract boolean firecontrolcompat$getHasAimRay();

    @Accessor("desiredWorldTarget")
    public abstract Vec3 firecontrolcompat$getDesiredWorldTarget();

    @Accessor("lastAimRayOrigin")
    public abstract Vec3 firecontrolcompat$getLastAimRayOrigin();

    @Accessor("lastAimRayDirection")
    public abstract Vec3 firecontrolcompat$getLastAimRayDirection();

    @Accessor("opticalSearchHalfTanX")
    public abstract double firecontrolcompat$getOpticalSearchHalfTanX();

    @Accessor("opticalSearchHalfTanY")
    public abstract double firecontrolcompat$getOpticalSearchHalfTanY();

    /**
     * The redirect below replaces only the call inside acquireOpticalLock, so this invoker still
     * reaches the controller's own living-target search.
     */
    @Invoker("findLivingTargetOnAimRay")
    public abstract LivingEntity firecontrolcompat$invokeFindLivingTargetOnAimRay(ServerPlayer player);

    @Invoker("getAimOrigin")
    public abstract Vec3 firecontrolcompat$invokeGetAimOrigin();

    @Invoker("ownControlledSubLevelIds")
    public abstract Set<UUID> firecontrolcompat$invokeOwnControlledSubLevelIds();

    /**
     * Used by the missile scan with a null excluded sub-level and the controller's own sub-levels
     * as occluders.
     */
    @Invoker("isTargetAtLeastPartlyVisible")
    public abstract boolean firecontrolcompat$invokeIsTargetAtLeastPartlyVisible(
        Vec3 origin, Vec3 target, AABB box, UUID excludedSubLevel, Set<UUID> occludingSubLevels);

    @Invoker("resetOpticalOcclusion")
    public abstract void firecontrolcompat$invokeResetOpticalOcclusion();

    @Invoker("hasInputConfigured")
    public abstract boolean firecontrolcompat$invokeHasInputConfigured(int slot);

    @Invoker("findSeatedGunner")
    public abstract ServerPlayer firecontrolcompat$invokeFindSeatedGunner();

    /**
     * Logs the aim state at info level on every call to acquireOpticalLock, before any target
     * search runs.
     */
    @Inject(method = "acquireOpticalLock", at = @At("HEAD"))
    private void firecontrolcompat$acquireOpticalLockHead(ServerPlayer player, CallbackInfo ci) {
        FireControlCompat.LOGGER.info("[firecontrolcompat] acquire optical lock head: hasAimTarget={} hasAimRay={} lastAimSubLevelId={} podView={}",
            this.firecontrolcompat$getHasAimTarget(), this.firecontrolcompat$getHasAimRay(),
            this.firecontrolcompat$getLastAimSubLevelId(),
            ((StabilizerControllerBlockEntity) (Object) this).isPodViewEnabled());
    }

    /**
     * Replaces the living-target lookup inside acquireOpticalLock so that a missile can be locked
     * when no living entity is found.
     */
    @Redirect(method = "acquireOpticalLock",
        at = @At(value = "INVOKE",
            target = "Lcom/hooya/stabilizedturret/content/controller/StabilizerControllerBlockEntity;findLivingTargetOnAimRay(Lnet/minecraft/server/level/ServerPlayer;)Lnet/minecraft/world/entity/LivingEntity;"))
    private LivingEntity firecontrolcompat$acquireOpticalLockTarget(
        StabilizerControllerBlockEntity controller, ServerPlayer player) {
        LivingEntity entity = this.firecontrolcompat$invokeFindLivingTargetOnAimRay(player);
        // Living targets take precedence: the missile scan runs only when the original search
        // returned null.
        Entity missile = entity == null ? firecontrolcompat$findMissileOnAimRay(player) : null;
        FireControlCompat.LOGGER.info(
            "[firecontrolcompat] optical lock acquire attempt: hasAimTarget={} hasAimRay={} living={} missile={} lastAimSubLevelId={}",
            this.firecontrolcompat$getHasAimTarget(), this.firecontrolcompat$getHasAimRay(),
            entity != null, missile != null, this.firecontrolcompat$getLastAimSubLevelId());
        if (entity != null) {
            return entity;
        }
        if (missile != null) {
            // The missile cannot be returned as a LivingEntity, so its lock is written here and
            // null is still handed back to acquireOpticalLock.
            firecontrolcompat$applyEntityLock(player, missile.getUUID());
        }
        return null;
    }

    @Inject(method = "opticalLockTarget", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$opticalLockTargetHead(CallbackInfoReturnable<Vec3> cir) {
        Level level = ((StabilizerControllerBlockEntity) (Object) this).getLevel();
        // With no level there is nothing to resolve, so the original body is skipped and null
        // returned.
        if (level == null) {
            cir.setReturnValue(null);
            return;
        }

        UUID lockedEntityId = this.firecontrolcompat$getLockedEntityId();
        if (lockedEntityId == null) {
            return; // no entity lock present - defer to the original method
        }

        if (!(level instanceof ServerLevel serverLevel)) {
            // Client world: cannot validate entity state here.
            cir.setReturnValue(null);
            return;
        }

        // The lock is held only as a UUID, so the entity is looked up again on each call and may
        // have despawned since it was locked.
        Entity target = serverLevel.getEntity(lockedEntityId);
        if (target == null || !target.isAlive() || target.isRemoved()) {
            cir.setReturnValue(null);
            return;
        }

        // A stored UUID that is neither living nor a compat missile yields no aim point.
        if (!(target instanceof LivingEntity) && !TargetClassifier.isCompatMissile(target)) {
            cir.setReturnValue(null);
            return;
        }

        if (!(target instanceof LivingEntity)) {
            return; // missile lock - let the original method body run
        }

        // A living target is aimed at the centre of its bounding box, skipping the original body.
        if (target instanceof LivingEntity) {
            cir.setReturnValue(target.getBoundingBox().getCenter());
            return;
        }

        Vec3 worldPos = MianbaoMissileCompat.getWorldPosition(target);
        cir.setReturnValue(worldPos != null ? worldPos : target.getBoundingBox().getCenter());
    }

    /**
     * Uses the same gating as opticalLockTargetHead, so the aim point and the bounds agree on
     * which locks are valid; change both together.
     */
    @Inject(method = "getOpticalLockBounds", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$opticalLockBoundsHead(CallbackInfoReturnable<AABB> cir) {
        Level level = ((StabilizerControllerBlockEntity) (Object) this).getLevel();
        if (level == null) {
            cir.setReturnValue(null);
            return;
        }

        UUID lockedEntityId = this.firecontrolcompat$getLockedEntityId();
        if (lockedEntityId == null) {
            return; // no entity lock present - defer to the original method
        }

        if (!(level instanceof ServerLevel serverLevel)) {
            // Client world: cannot validate entity state here.
            cir.setReturnValue(null);
            return;
        }

        Entity target = serverLevel.getEntity(lockedEntityId);
        if (target == null || !target.isAlive() || target.isRemoved()) {
            cir.setReturnValue(null);
            return;
        }

        if (!(target instanceof LivingEntity) && !TargetClassifier.isCompatMissile(target)) {
            cir.setReturnValue(null);
            return;
        }

        if (!(target instanceof LivingEntity)) {
            return; // missile lock - let the original method body run
        }

        // For a living target the bounds are its full bounding box.
        cir.setReturnValue(target.getBoundingBox());
    }

    /**
     * Turns the controller's lock into a pure entity lock. It clears both sub-level ids and the
     * aim offset so that no sub-level lock survives alongside the entity UUID.
     */
    @Unique
    private void firecontrolcompat$applyEntityLock(ServerPlayer player, UUID entityId) {
        this.firecontrolcompat$setLockedEntityId(entityId);
        this.firecontrolcompat$setLockedSubLevelId(null);
        this.firecontrolcompat$setLastAimSubLevelId(null);
        this.firecontrolcompat$setLockAimOffset(Vec3.ZERO);
        Level level = ((StabilizerControllerBlockEntity) (Object) this).getLevel();
        if (level != null) {
            // The acquisition tick is recorded only when a level is present; otherwise the
            // previous value stays.
            this.firecontrolcompat$setOpticalLockAcquiredAt(level.getGameTime());
        }
        this.firecontrolcompat$invokeResetOpticalOcclusion();
        // Long.MIN_VALUE is earlier than any game time, so the optical search deadline is already
        // past.
        this.firecontrolcompat$setOpticalSearchUntil(Long.MIN_VALUE);
        // The true flag shows the message on the action bar rather than in chat.
        player.displayClientMessage(Component.literal("\u5df2\u9501\u5b9a\u76ee\u6807"), true);
    }

    @Unique
    private Entity firecontrolcompat$findMissileOnAimRay(ServerPlayer player) {
        // The scan is off unless the pod link switch is enabled, and while pod view is on.
        if (!PodLinkSwitch.enabled()) {
            return null;
        }
        if (((StabilizerControllerBlockEntity) (Object) this).isPodViewEnabled()) {
            // No missile lock while pod view is engaged.
            return null;
        }
        ServerLevel level = player.serverLevel();
        Vec3 origin;
        Vec3 direction;
        // Chooses the ray in order: the stored aim ray if its direction is non-zero, then the
        // measured aim direction from getAimOrigin, then the player's eye towards the desired
        // world target. A squared length of 1.0e-8 or less counts as no direction.
        if (this.firecontrolcompat$getHasAimRay() && this.firecontrolcompat$getLastAimRayDirection().lengthSqr() > 1.0e-8D) {
            origin = this.firecontrolcompat$getLastAimRayOrigin();
            direction = this.firecontrolcompat$getLastAimRayDirection().normalize();
        } else {
            Vec3 aimDirection = ((StabilizerControllerBlockEntity) (Object) this).getMeasuredAimDirection();
            if (aimDirection != null && aimDirection.lengthSqr() > 1.0e-8D) {
                origin = this.firecontrolcompat$invokeGetAimOrigin();
                direction = aimDirection;
            } else {
                origin = player.getEyePosition();
                direction = this.firecontrolcompat$getDesiredWorldTarget().subtract(origin);
            }
        }
        // This happens, for example, when the desired target coincides with the eye position.
        if (direction.lengthSqr() < 1.0e-8D) {
            return null;
        }
        // Builds an orthonormal frame around the ray so that each missile's offset splits into
        // sideways (u) and vertical (v) parts.
        Vec3 axis = direction.normalize();
        Vec3 refRight = axis.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // When aiming straight up or down, the axis is parallel to world up and the cross product
        // vanishes, so world X serves as the sideways reference.
        if (refRight.lengthSqr() < 1.0e-8D) {
            refRight = new Vec3(1.0D, 0.0D, 0.0D);
        }
        refRight = refRight.normalize();
        Vec3 refUp = refRight.cross(axis).normalize();

        Set<UUID> occluders = this.firecontrolcompat$invokeOwnControlledSubLevelIds();
        Entity best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        double bestDist = Double.POSITIVE_INFINITY;
        // The search box is a cube reaching 1024 blocks from the origin on each axis, matching the
        // 1024 range limit on distance along the ray.
        AABB volume = new AABB(origin, origin).inflate(1024.0D);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, volume, entity -> entity.isAlive() && !entity.isRemoved())) {
            if (!TargetClassifier.isCompatMissile(entity)) {
                continue;
            }
            Vec3 targetPoint = entity.getBoundingBox().getCenter();
            Vec3 offset = targetPoint.subtract(origin);
            double dist = offset.dot(axis);
            // Missiles behind the origin or beyond 1024 blocks along the axis are ignored.
            if (dist <= 0.0D || dist > 1024.0D) {
                continue;
            }
            AABB bounds = entity.getBoundingBox();
            // Half the box diagonal, so a 1×1×1 box gives a radius of about 0.866.
            double radius = 0.5D * Math.sqrt(
                bounds.getXsize() * bounds.getXsize()
                    + bounds.getYsize() * bounds.getYsize()
                    + bounds.getZsize() * bounds.getZsize());
            double u = Math.abs(offset.dot(refRight));
            double v = Math.abs(offset.dot(refUp));
            // The corridor widens with range. For a 1×1×1 missile at dist 100, the limit is 0.866
            // + 0.0175 × 100 ≈ 2.62 on each side.
            double limitX = radius + MISSILE_RAY_HALF_TAN * dist;
            double limitY = radius + MISSILE_RAY_HALF_TAN * dist;
            if (u > limitX || v > limitY) {
                continue;
            }
            // Lowest normalized off-axis distance wins; ties go to the nearer missile.
            double score = Math.max(u / Math.max(0.0001D, limitX), v / Math.max(0.0001D, limitY));
            boolean betterScore = score < bestScore - 1.0e-6D;
            boolean tieCloserDist = Math.abs(score - bestScore) <= 1.0e-6D && dist < bestDist;
            if (betterScore || tieCloserDist) {
                // Visibility is ray-tested only for candidates that would beat the current best.
                // An occluded one is skipped and leaves the best unchanged.
                if (!this.firecontrolcompat$invokeIsTargetAtLeastPartlyVisible(origin, targetPoint, bounds, null, occluders)) {
                    continue;
                }
                best = entity;
                bestScore = score;
                bestDist = dist;
            }
        }
        // Null when no compat missile passed the corridor and visibility tests.
        return best;
    }
}
