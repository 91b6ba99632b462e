// Stand-in for CBC Modern Warfare's HEAPMediumcannonProjectile: a high-explosive anti-tank medium round.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.FuzedMediumcannonProjectile;

public abstract class HEAPMediumcannonProjectile extends FuzedMediumcannonProjectile {
    protected HEAPMediumcannonProjectile(EntityType<? extends HEAPMediumcannonProjectile> type, Level level) {
        super(type, level);
    }
}
