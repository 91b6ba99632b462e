package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.FireControlMunitions;
import com.cytalix.firecontrolcompat.NativeMissileMode;

import java.util.Set;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While a munition is taken over, vanilla's tracking decision is replaced: a
 * player is paired with it only by horizontal distance from the munition's
 * world position and by {@code broadcastToPlayer}.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity", priority = 1500)
public abstract class GuidedMunitionTrackingMixin {

    // Squared horizontal range within which a taken-over munition stays tracked.
    private static final double KEEP_IN_SIGHT_SQR = 4E08;

    @Shadow @Final private Entity entity;
    @Shadow @Final private Set<ServerPlayerConnection> seenBy;
    @Shadow @Final private ServerEntity serverEntity;

    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$keepGuidedMunitionInSight(
            final ServerPlayer player, final CallbackInfo ci) {
        if (NativeMissileMode.mathematical(this.entity)) return;
        if (!FireControlMunitions.isTakenOver(this.entity)) return;
        // Cancel before the self check so vanilla tracking never runs for a taken-over munition,
        // even on the early return below.
        ci.cancel();
        if (player == this.entity) return;
        // Distance is measured from where the munition actually is in the world.
        final Vec3 actor = FireControlMunitions.worldPosition(this.entity);
        final Vec3 toPlayer = player.position().subtract(actor);
        // Height is ignored. The bound 4E08 is 20,000 squared, so a player 20,000 blocks east at
        // any altitude stays paired.
        final boolean near = toPlayer.x * toPlayer.x + toPlayer.z * toPlayer.z <= KEEP_IN_SIGHT_SQR;
        if (near && this.entity.broadcastToPlayer(player)) {
            // Pairing is sent only when the connection is newly added, and unpairing only when it
            // was present, so repeated calls never pair or unpair twice.
            if (this.seenBy.add(player.connection)) this.serverEntity.addPairing(player);
        } else if (this.seenBy.remove(player.connection)) {
            this.serverEntity.removePairing(player);
        }
    }
}
