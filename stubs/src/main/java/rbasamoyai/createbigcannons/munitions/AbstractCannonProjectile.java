// Stand-in for Create Big Cannons' AbstractCannonProjectile: each tick the shell takes its next velocity (if one is
// set), hits the entities and then the first block on its way, and otherwise moves on with its forces added to the
// next velocity. It does not penetrate: its flight ends at the first block it hits.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractCannonProjectile extends Projectile {
    private static final double GRAVITY = 0.05D;

    protected Vec3 nextVelocity;
    private Vec3 orientation = Vec3.ZERO;
    private boolean tracer;

    protected AbstractCannonProjectile(EntityType<? extends AbstractCannonProjectile> type, Level level) {
        super(type, level);
    }

    public Vec3 getOrientation() {
        return orientation;
    }

    public void setOrientation(Vec3 orientation) {
        this.orientation = orientation;
    }

    public boolean isTracer() {
        return tracer;
    }

    public void setTracer(boolean tracer) {
        this.tracer = tracer;
    }

    public DamageSource indirectArtilleryFire(boolean fire) {
        return new DamageSource(fire ? "createbigcannons.artillery_fire" : "createbigcannons.shrapnel");
    }

    protected Vec3 getForces(Vec3 position, Vec3 velocity) {
        return new Vec3(0.0D, -GRAVITY, 0.0D);
    }

    @Override
    public void tick() {
        super.tick();
        if (nextVelocity != null) {
            setDeltaMovement(nextVelocity);
            nextVelocity = null;
        }
        Vec3 from = position();
        Vec3 velocity = getDeltaMovement();
        Vec3 to = from.add(velocity);
        ProjectileContext context = new ProjectileContext();
        for (Entity entity : level().getEntities(this, new AABB(from, to).inflate(1.0D))) {
            if (entity != getOwner() && entity.getBoundingBox().clip(from, to).isPresent()) {
                onHitEntity(entity, context);
            }
        }
        if (isRemoved()) return;
        BlockHitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() == HitResult.Type.BLOCK) {
            setPos(hit.getLocation());
            onImpact(hit, new ImpactResult(true), context);
            if (!isRemoved()) discard();
            return;
        }
        setPos(to);
        nextVelocity = velocity.add(getForces(to, velocity));
    }

    /** Handles a block hit; true when the projectile dealt with it itself. */
    protected boolean onImpact(HitResult result, ImpactResult impact, ProjectileContext context) {
        return false;
    }

    /** Handles an entity in the way; true when the projectile dealt with it itself. */
    protected boolean onHitEntity(Entity entity, ProjectileContext context) {
        return false;
    }

    /** What an impact does to the projectile's flight. */
    public record ImpactResult(boolean shouldRemove) {
    }
}
