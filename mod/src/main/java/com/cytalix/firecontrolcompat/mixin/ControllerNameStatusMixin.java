/*
 * Runs only on the server and only when a StabilizerControllerBlockEntity sits at the clicked
 * position. It resolves the controller's host sub-level id once and passes it, with the position,
 * to the radar name, beam launch mode and lead state stores, while the sonar settings read the
 * controller itself. The original interaction result is left unchanged.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlock;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.BeamLaunchModeStore;
import com.cytalix.firecontrolcompat.ControllerLeadState;
import com.cytalix.firecontrolcompat.RadarNameStore;
import com.cytalix.firecontrolcompat.sonar.SonarSettings;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * After the controller's own no-item use, sends the radar name, beam launch mode, lead target and
 * sonar settings status to the clicking player.
 */
@Mixin(StabilizerControllerBlock.class)
public abstract class ControllerNameStatusMixin {
    /**
     * Injected at TAIL, so the reports follow the controller's own use logic.
     */
    @Inject(method = "useWithoutItem", at = @At("TAIL"))
    private void firecontrolcompat$sendNameStatus(BlockState state, Level level, BlockPos pos, Player player,
                                                  BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        // Client-side calls and players that are not ServerPlayer get no reports.
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // A click whose block entity is missing or of another type sends nothing.
        if (!(level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity controller)) {
            return;
        }
        if (level instanceof ServerLevel serverLevel) {
            // The host id is looked up once and shared by the three stores that report by position
            // and host.
            UUID host = ControllerTracker.controllerSubLevelId(controller);
            RadarNameStore.sendStatus(serverPlayer, serverLevel, pos, host);
            BeamLaunchModeStore.sendStatus(serverPlayer, serverLevel, pos, host);
            ControllerLeadState.sendStatus(serverPlayer, pos, host);
            // Sonar settings take the controller block entity itself rather than a position and
            // host.
            SonarSettings.sendStatus(serverPlayer, controller);
        }
    }
}
