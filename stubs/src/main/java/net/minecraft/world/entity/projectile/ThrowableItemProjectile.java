// Stand-in for Minecraft's ThrowableItemProjectile: a thrown item; each tick it moves by its motion, stopping at the
// first block in its way (onHit), then loses a little speed and falls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableItemProjectile extends Projectile implements ItemSupplier {
    private static final double GRAVITY = 0.03D;
    private static final double DRAG = 0.99D;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected abstract Item getDefaultItem();

    @Override
    public ItemStack getItem() {
        // Always a new stack of the default item here, where Minecraft returns the projectile's
        // stored stack.
        return new ItemStack(getDefaultItem());
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        // Entities are never hit here, unlike Minecraft.
        BlockHitResult hit = level().clip(new ClipContext(from, from.add(motion), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, this));
        if (hit.getType() == HitResult.Type.BLOCK) {
            setPos(hit.getLocation());
            onHit(hit);
        } else {
            setPos(from.add(motion));
        }
        setDeltaMovement(getDeltaMovement().scale(DRAG).add(0.0D, -GRAVITY, 0.0D));
    }

    protected void onHit(HitResult result) {
    }
}
