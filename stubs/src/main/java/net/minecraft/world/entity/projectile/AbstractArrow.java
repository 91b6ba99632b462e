// Stand-in for Minecraft's AbstractArrow: each tick it moves by its motion (falling unless it has no gravity),
// hands the nearest living entity on its path to onHitEntity and sticks in the first block in its way.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    private static final double GRAVITY = 0.05D;

    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /**
     * The stack is ignored in this stub; Minecraft keeps it as the item a player picks up.
     */
    public void setPickupItemStack(ItemStack stack) {
    }

    private double baseDamage = 2.0D;

    public void setBaseDamage(double damage) {
        baseDamage = damage;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    protected abstract ItemStack getDefaultPickupItem();

    @Override
    public void tick() {
        super.tick();
        if (inGround) return;
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        BlockHitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        EntityHitResult struck = entityOnPath(from, hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : to);
        if (struck != null) {
            // Only Projectile's empty hook runs unless a subclass overrides it; Minecraft's arrow
            // deals damage here itself.
            onHitEntity(struck);
            if (isRemoved()) return;
        }
        if (hit.getType() == HitResult.Type.BLOCK) {
            setPos(hit.getLocation());
            setDeltaMovement(Vec3.ZERO);
            inGround = true;
            return;
        }
        setPos(to);
        // No air drag here, unlike Minecraft's 0.99 per tick.
        if (!isNoGravity()) setDeltaMovement(motion.add(0.0D, -GRAVITY, 0.0D));
    }

    private EntityHitResult entityOnPath(Vec3 from, Vec3 to) {
        EntityHitResult nearest = null;
        AABB swept = getBoundingBox().expandTowards(to.x - from.x, to.y - from.y, to.z - from.z).inflate(1.0D);
        for (Entity entity : level().getEntities(this, swept, e -> e.isAlive() && e.isPickable() && e != getOwner())) {
            Vec3 point = entity.getBoundingBox().inflate(0.3D).clip(from, to).orElse(null);
            if (point != null && (nearest == null || from.distanceToSqr(point) < from.distanceToSqr(nearest.getLocation()))) {
                nearest = new EntityHitResult(entity, point);
            }
        }
        return nearest;
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
