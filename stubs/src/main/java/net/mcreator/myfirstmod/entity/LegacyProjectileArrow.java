// Stand-in for Mianbao's LegacyProjectileArrow: the arrow-based entity its missiles and shells fly as.
package net.mcreator.myfirstmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LegacyProjectileArrow extends AbstractArrow {
    public LegacyProjectileArrow(EntityType<? extends LegacyProjectileArrow> type, Level level) {
        super(type, level);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }
}
