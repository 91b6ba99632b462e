// Stand-in for Minecraft's AbstractArrow: each tick it moves by its motion (falling unless it has no gravity) and
// sticks in the first block in its way.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    private static final double GRAVITY = 0.05D;

    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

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
        if (hit.getType() == HitResult.Type.BLOCK) {
            setPos(hit.getLocation());
            setDeltaMovement(Vec3.ZERO);
            inGround = true;
            return;
        }
        setPos(to);
        if (!isNoGravity()) setDeltaMovement(motion.add(0.0D, -GRAVITY, 0.0D));
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
