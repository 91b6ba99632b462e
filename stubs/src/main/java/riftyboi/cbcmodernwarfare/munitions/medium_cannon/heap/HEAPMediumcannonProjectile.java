// Stand-in for CBC Modern Warfare's HEAPMediumcannonProjectile: a high-explosive anti-tank medium round.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap;

import net.minecraft.core.Position;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.FuzedMediumcannonProjectile;

public abstract class HEAPMediumcannonProjectile extends FuzedMediumcannonProjectile {
    protected HEAPMediumcannonProjectile(EntityType<? extends HEAPMediumcannonProjectile> type, Level level) {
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
