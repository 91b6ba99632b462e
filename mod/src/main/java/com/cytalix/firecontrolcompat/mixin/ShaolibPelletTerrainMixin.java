/*
 * Before CbcLikePenetrationModel.resolve runs, applies block wear when a shrapnel pellet strikes
 * terrain. It reads the live block state and the pellet's speed and durability mass, then turns
 * them into damage through FlakTerrainDamage.burstFragmentDamage. FlakTerrainDamage.apply then
 * applies that damage to the struck block. The hook neither cancels resolve nor changes its
 * result, so the impact itself is resolved as usual afterwards.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.FlakTerrainDamage;
import com.verr1.shaolib.api.projectile.ProjectileServerContext;
import com.verr1.shaolib.api.raycast.ShaolibBlockHitResult;
import com.verr1.shaolib.munitions.config.properties.CbcLikeMunitionProperties;
import com.verr1.shaolib.munitions.projectile.impact.BlockImpactSupport;
import com.verr1.shaolib.munitions.projectile.impact.CbcLikePenetrationModel;
import com.verr1.shaolib.munitions.projectile.impact.MunitionImpactOutcome;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets shrapnel pellets wear the block they strike, using the terrain damage
 * computed by {@link FlakTerrainDamage}.
 */
@Mixin(CbcLikePenetrationModel.class)
public abstract class ShaolibPelletTerrainMixin {

    /**
     * The projectile type id is compared against this, so every other munition passes through
     * untouched.
     */
    private static final ResourceLocation SHRAPNEL_PELLET =
        ResourceLocation.fromNamespaceAndPath("shaolib_munitions", "shrapnel_pellet");

    /**
     * Passed as the third argument to burstFragmentDamage, and its effect on the result is up to
     * that method.
     */
    private static final float PELLET_WEAR = 3.0f;

    @Inject(method = "resolve", at = @At("HEAD"))
    private static void firecontrolcompat$pelletWearsBlocks(ProjectileServerContext<?> ctx,
                                                            ShaolibBlockHitResult outcome,
                                                            CbcLikeMunitionProperties props,
                                                            CallbackInfoReturnable<MunitionImpactOutcome> cir) {
        // Terrain damage must never break the impact resolution itself.
        try {
            if (ctx == null || outcome == null || props == null) return;
            if (!SHRAPNEL_PELLET.equals(ctx.projectile().type().id())) return;
            if (outcome.isBodyHit()) return; // body hits are not terrain

            Optional<BlockState> before = BlockImpactSupport.liveBlockState(ctx, outcome);
            // An absent or air block state leaves nothing to wear.
            if (before.isEmpty() || before.get().isAir()) return;

            BlockPos pos = BlockImpactSupport.impactedBlockPos(outcome);
            Vec3 velocity = ctx.projectile().velocity();
            // A null velocity counts as zero speed rather than throwing.
            double speed = velocity == null ? 0.0d : velocity.length();
            double fragmentMass = props.ballistics().durabilityMass();
            float fragmentDamage = FlakTerrainDamage.burstFragmentDamage(
                fragmentMass, speed, PELLET_WEAR);
            // The state captured before resolve is handed on, so damage is based on the block as
            // it was at impact.
            FlakTerrainDamage.apply(ctx.level(), pos, before.get(), fragmentDamage);
        } catch (Throwable ignored) {
        }
    }
}
