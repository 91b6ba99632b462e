// Stand-in for Ritchie's Projectile Library's ProjectileBurst: an entity that stands for a spray of sub-projectiles.
package rbasamoyai.ritchiesprojectilelib.projectile_burst;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class ProjectileBurst extends Entity {
    protected ProjectileBurst(EntityType<? extends ProjectileBurst> type, Level level) {
        super(type, level);
    }

    /** One sub-projectile of the burst, with its velocity as x, y, z. */
    public record SubProjectile(double[] velocity) {
    }
}
