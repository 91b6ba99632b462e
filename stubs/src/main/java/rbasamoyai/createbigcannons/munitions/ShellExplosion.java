// Stand-in for Create Big Cannons' ShellExplosion: a shell's blast, which may be told to spare terrain.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class ShellExplosion extends Explosion {
    private boolean canDamageTerrain = true;

    public ShellExplosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z,
                          float power, float entityDamagePower, boolean fire, BlockInteraction interaction) {
        super(level, source, damageSource, null, x, y, z, power, fire, interaction);
    }

    public void setCanDamageTerrain(boolean canDamageTerrain) {
        this.canDamageTerrain = canDamageTerrain;
    }

    @Override
    public void explode() {
        super.explode();
        if (!canDamageTerrain) clearToBlow();
    }

    /** Tells the player's client about the blast; nothing is drawn here. */
    public void sendExplosionToClient(ServerPlayer player) {
    }
}
