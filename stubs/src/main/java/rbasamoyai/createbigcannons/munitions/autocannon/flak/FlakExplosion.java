// Stand-in for Create Big Cannons' FlakExplosion: a flak burst's explosion, with its own strength for fragments.
package rbasamoyai.createbigcannons.munitions.autocannon.flak;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class FlakExplosion extends Explosion {
    public FlakExplosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius,
                         float fragmentStrength, BlockInteraction interaction) {
        super(level, source, damageSource, null, x, y, z, radius, false, interaction);
    }
}
