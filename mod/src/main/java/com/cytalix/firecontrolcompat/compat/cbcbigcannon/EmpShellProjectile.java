/*
 * Implements the fuzed EMP shell in flight. On detonation it builds a shell explosion at the hit
 * position with the configured block and entity damage powers, but with terrain damage turned off.
 * It runs the explosion, sends it to every player on a server level, and then fires
 * EmpEffect.burst at the same point. Every property getter goes through getAllProperties, which
 * reads the common shell properties registered for this entity.
 */
package com.cytalix.firecontrolcompat.compat.cbcbigcannon;

import com.cytalix.firecontrolcompat.EmpEffect;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.index.CBCMunitionPropertiesHandlers;
import rbasamoyai.createbigcannons.munitions.ShellExplosion;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonCommonShellProperties;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonFuzePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonProjectilePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;

public class EmpShellProjectile extends FuzedBigCannonProjectile {
    public EmpShellProjectile(final EntityType<? extends EmpShellProjectile> type, final Level level) {
        super(type, level);
    }

    @Override
    protected void detonate(final Position position) {
        // Read once, so both explosion powers come from the same lookup.
        BigCannonCommonShellProperties properties = this.getAllProperties();
        Level level = this.level();

        // Terrain-safe explosion followed by the EMP burst
        ShellExplosion explosion = new ShellExplosion(
                level,
                this,
                this.indirectArtilleryFire(false),
                position.x(),
                position.y(),
                position.z(),
                properties.explosion().blockDamagePower(),
                properties.explosion().entityDamagePower(),
                false,
                Explosion.BlockInteraction.KEEP
        );

        // KEEP and setCanDamageTerrain(false) keep the terrain intact. clearToBlow then empties
        // the list of blocks that explode() gathered, so finalizeExplosion has no blocks to
        // destroy.
        explosion.setCanDamageTerrain(false);
        explosion.explode();
        explosion.clearToBlow();
        // The argument is true only on a client level, so explosion particles are spawned there
        // and not on the server.
        explosion.finalizeExplosion(level.isClientSide);

        // Every player in the server level receives the explosion, not only nearby ones, and a
        // client level skips this step.
        if (level instanceof ServerLevel serverLevel) {
            for (ServerPlayer player : serverLevel.players()) {
                explosion.sendExplosionToClient(player);
            }
        }

        // Runs on client and server levels alike, after the explosion, at the detonation
        // coordinates converted to a Vec3.
        EmpEffect.burst(level, new Vec3(position.x(), position.y(), position.z()));
    }

    @Override
    public BlockState getRenderedBlockState() {
        // The renderer is given the shell block's default state, fixed to face north.
        return CbcBigCannonCompat.EMP_SHELL.get()
                .defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.NORTH);
    }

    @Override
    protected BigCannonFuzePropertiesComponent getFuzeProperties() {
        return this.getAllProperties().fuze();
    }

    @Override
    protected BigCannonProjectilePropertiesComponent getBigCannonProjectileProperties() {
        return this.getAllProperties().bigCannonProperties();
    }

    @Override
    public EntityDamagePropertiesComponent getDamageProperties() {
        return this.getAllProperties().damage();
    }

    @Override
    protected BallisticPropertiesComponent getBallisticProperties() {
        return this.getAllProperties().ballistics();
    }

    /**
     * The cast relies on this entity type being bound to the common shell handler, which
     * registerProjectileHandlers does for EMP_SHELL_ENTITY.
     */
    @Override
    protected BigCannonCommonShellProperties getAllProperties() {
        return (BigCannonCommonShellProperties) CBCMunitionPropertiesHandlers.COMMON_SHELL_BIG_CANNON_PROJECTILE.getPropertiesOf(this);
    }
}
