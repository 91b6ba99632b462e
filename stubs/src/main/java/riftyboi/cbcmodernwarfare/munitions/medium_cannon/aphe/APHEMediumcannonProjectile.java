// Stand-in for CBC Modern Warfare's APHEMediumcannonProjectile: an armour-piercing high-explosive medium round.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.aphe;

import net.minecraft.core.Position;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.FuzedMediumcannonProjectile;

public abstract class APHEMediumcannonProjectile extends FuzedMediumcannonProjectile {
    protected APHEMediumcannonProjectile(EntityType<? extends APHEMediumcannonProjectile> type, Level level) {
        super(type, level);
    }

    /** A blast that spares blocks (the stand-in world keeps them), then the round is gone. */
    @Override
    protected void detonate(Position position) {
        level().explode(this, indirectArtilleryFire(false), null, position.x(), position.y(), position.z(),
            2.0F, false, Level.ExplosionInteraction.NONE);
        discard();
    }
}
