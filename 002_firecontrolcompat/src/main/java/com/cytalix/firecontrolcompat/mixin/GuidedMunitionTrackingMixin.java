/*
 * Replaces the server's per-player visibility decision for entities that FireControlMunitions
 * reports as taken over, so such a munition stays paired with players inside a wide horizontal
 * radius instead of the normal tracking range. For each player update the original logic is
 * skipped. The player's connection is added to or removed from seenBy, with the matching pairing
 * call, so pairing packets go out only when membership actually changes.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.FireControlMunitions;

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

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity", priority = 1500)
public abstract class GuidedMunitionTrackingMixin {

    /**
     * Squared horizontal distance: 4.0E8 is 20000 squared, so a player up to 20000 blocks away on
     * X and Z, at any height, keeps the munition in sight.
     */
    private static final double KEEP_IN_SIGHT_SQR = 4.0E8;

    @Shadow @Final private Entity entity;
    @Shadow @Final private Set<ServerPlayerConnection> seenBy;
    @Shadow @Final private ServerEntity serverEntity;

    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$keepGuidedMunitionInSight(ServerPlayer player, CallbackInfo ci) {
        if (!FireControlMunitions.isTakenOver(entity)) return;

        // Cancelling before the self-check means the original logic never runs for a taken-over
        // entity, even when the player is that entity.
        ci.cancel();
        if (player == entity) return;

        // Distance is measured from worldPosition, not entity.position(), and Y is ignored.
        Vec3 pos = FireControlMunitions.worldPosition(entity);
        Vec3 diff = player.position().subtract(pos);
        boolean inSight = diff.x * diff.x + diff.z * diff.z <= KEEP_IN_SIGHT_SQR
                && entity.broadcastToPlayer(player);
        if (inSight) {
            // Set.add returns false for a connection already tracked, so addPairing fires once per
            // entry; likewise removePairing fires only when remove actually drops the connection.
            if (seenBy.add(player.connection)) {
                serverEntity.addPairing(player);
            }
        } else if (seenBy.remove(player.connection)) {
            serverEntity.removePairing(player);
        }
    }
}
