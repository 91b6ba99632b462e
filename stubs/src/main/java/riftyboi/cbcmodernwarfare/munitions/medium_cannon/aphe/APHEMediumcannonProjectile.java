// Stand-in for CBC Modern Warfare's APHEMediumcannonProjectile: an armour-piercing high-explosive medium round.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.aphe;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.FuzedMediumcannonProjectile;

public abstract class APHEMediumcannonProjectile extends FuzedMediumcannonProjectile {
    protected APHEMediumcannonProjectile(EntityType<? extends APHEMediumcannonProjectile> type, Level level) {
        super(type, level);
    }
}
