/*
 * Adds terrain wear when a flak fragment hits a block. At the head of the ShrapnelBurst
 * sub-projectile block hit, and only for FlakBurst instances on the server, it computes damage
 * from a fixed fragment mass, the fragment's speed and a fixed wear factor. It then hands that
 * damage to FlakTerrainDamage.apply with the hit block. The original hit handling still runs
 * afterwards, because the injection does not cancel.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.FlakTerrainDamage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.munitions.autocannon.flak.FlakBurst;
import rbasamoyai.createbigcannons.munitions.big_cannon.shrapnel.ShrapnelBurst;
import rbasamoyai.ritchiesprojectilelib.projectile_burst.ProjectileBurst;

@Mixin(ShrapnelBurst.class)
public abstract class FlakBurstTerrainMixin {

    private static final float FLAK_FRAGMENT_WEAR = 6.0F;
    private static final double FLAK_FRAGMENT_MASS = 1.0;

    @Inject(method = "onSubProjectileHitBlock", at = @At("HEAD"))
    private void firecontrolcompat$flakFragmentWearsBlocks(BlockHitResult result,
                                                            ProjectileBurst.SubProjectile subProjectile,
                                                            CallbackInfo ci) {
        // The mixin is applied to ShrapnelBurst, so this instanceof check limits the effect to
        // FlakBurst instances.
        if (!(((Object) this) instanceof FlakBurst)) return;

        // Casting through Object reaches the entity's level(); client-side hits return early, so
        // block changes happen only on the server.
        Level level = ((Entity) (Object) this).level();
        if (level == null || level.isClientSide) return;

        BlockPos pos = result.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // The velocity array is read as x, y, z, and only its length, the fragment speed, feeds
        // the damage.
        double[] velArray = subProjectile.velocity();
        Vec3 fragVel = new Vec3(velArray[0], velArray[1], velArray[2]);

        FlakTerrainDamage.apply(level, pos, state,
                FlakTerrainDamage.burstFragmentDamage(FLAK_FRAGMENT_MASS, fragVel.length(), FLAK_FRAGMENT_WEAR));
    }
}
