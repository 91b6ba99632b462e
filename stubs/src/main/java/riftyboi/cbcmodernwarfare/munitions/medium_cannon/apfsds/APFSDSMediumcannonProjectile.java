// Stand-in for CBC Modern Warfare's APFSDSMediumcannonProjectile: an inert fin-stabilised dart medium round.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.apfsds;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;

public abstract class APFSDSMediumcannonProjectile extends AbstractMediumcannonProjectile {
    protected APFSDSMediumcannonProjectile(EntityType<? extends APFSDSMediumcannonProjectile> type, Level level) {
        super(type, level);
    }
}
