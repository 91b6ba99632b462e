// Stand-in for Create Big Cannons' ShrapnelBurst: a burst of shrapnel whose fragments strike blocks.
package rbasamoyai.createbigcannons.munitions.big_cannon.shrapnel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import rbasamoyai.ritchiesprojectilelib.projectile_burst.ProjectileBurst;

public class ShrapnelBurst extends ProjectileBurst {
    public ShrapnelBurst(EntityType<? extends ShrapnelBurst> type, Level level) {
        super(type, level);
    }

    protected void onSubProjectileHitBlock(BlockHitResult result, SubProjectile subProjectile) {
    }
}
