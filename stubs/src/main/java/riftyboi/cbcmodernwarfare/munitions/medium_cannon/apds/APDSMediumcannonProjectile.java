// Stand-in for CBC Modern Warfare's APDSMediumcannonProjectile: an inert sabot medium round.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.apds;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;

public abstract class APDSMediumcannonProjectile extends AbstractMediumcannonProjectile {
    protected APDSMediumcannonProjectile(EntityType<? extends APDSMediumcannonProjectile> type, Level level) {
        super(type, level);
    }
}
