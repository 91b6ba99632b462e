/*
 * Cancels AimDirectionPayload handling at its start for server players that SeatPriority.maySteer
 * rejects, but only while PodLinkSwitch is enabled. Packets whose context player is not a
 * ServerPlayer pass through untouched. Logging of dropped packets is throttled per player using
 * game ticks.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.network.AimDirectionPayload;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.PodLinkSwitch;
import com.cytalix.firecontrolcompat.SeatPriority;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 没有操控权的玩家发来的瞄准包直接丢弃。
 *
 * <p>是否有操控权由 {@link SeatPriority#maySteer} 决定；每名玩家每 20 tick 最多记一次丢包日志。
 */
@Mixin(AimDirectionPayload.class)
public abstract class AimPayloadSeatPriorityMixin {

    /**
     * Maps player UUID to the game time of that player's last logged drop. Entries are only ever
     * added or overwritten here, never removed.
     */
    private static final Map<UUID, Long> LAST_DROP_LOG = new HashMap<>();

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private static void firecontrolcompat$reliefPostCannotAim(AimDirectionPayload msg, IPayloadContext ctx,
            CallbackInfo ci) {
        if (!(ctx.player() instanceof ServerPlayer sp)) {
            return;
        }
        if (PodLinkSwitch.enabled() && !SeatPriority.maySteer(sp)) {
            // This is the player's current level time. For example, with a last log at tick 100,
            // drops at ticks 101 to 119 are silent and a drop at tick 120 logs again.
            long now = sp.level().getGameTime();
            Long last = LAST_DROP_LOG.get(sp.getUUID());
            if (last == null || now - last >= 20L) {
                LAST_DROP_LOG.put(sp.getUUID(), now);
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] aim packet dropped player={} vehicle={} pos={}",
                        sp.getName().getString(),
                        sp.getVehicle() == null ? "none" : sp.getVehicle().getType(),
                        sp.blockPosition());
            }
            // Cancellation happens for every rejected packet, whether or not it was logged.
            ci.cancel();
        }
    }

}
