// Stand-in for Create Big Cannons' ProjectileBlock: a placeable round, tied to the projectile entity it becomes.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.DirectionalBlock;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

public abstract class ProjectileBlock<T extends AbstractCannonProjectile> extends DirectionalBlock {
    protected ProjectileBlock(Properties properties) {
        super(properties);
    }

    public abstract EntityType<? extends T> getAssociatedEntityType();
}
