// Stand-in for Mianbao's LegacyProjectileArrow: the arrow-based entity its missiles and shells fly as; hurt, its
// warhead goes off. Each tick it flies by itself is noted for the fire-control mod, as that mod's hook on it does.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LegacyProjectileArrow extends AbstractArrow {
    public LegacyProjectileArrow(EntityType<? extends LegacyProjectileArrow> type, Level level) {
        super(type, level);
    }

    /** Any damage sets the warhead off: a blast where the round is, and the round is gone. */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (isRemoved() || amount <= 0.0F || level() == null || level().isClientSide()) return false;
        discard();
        level().explode(this, getX(), getY(), getZ(), 3.0F, Level.ExplosionInteraction.TNT);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat.noteNativeMissileTick(this);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }
}
