/*
 * After StabilizerBindingHandler.findBindingCandidates returns outside advanced mode, appends the
 * candidates from SonarCandidates.add behind the base list. The base list is passed to
 * SonarCandidates.add, and the merged result is returned as an unmodifiable list.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.StabilizerBindingHandler;
import com.hooya.stabilizedturret.network.BindingSessionPayload;
import com.cytalix.firecontrolcompat.sonar.SonarCandidates;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Appends sonar candidates after the stabilizer's own binding candidates,
 * keeping the original order of those intact.
 */
@Mixin(StabilizerBindingHandler.class)
public abstract class StabilizerBindingCandidatesMixin {
    /**
     * With require = 0, an absent signature does not stop loading.
     */
    @Inject(
        method = "findBindingCandidates(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Ljava/util/Set;Z)Ljava/util/List;",
        at = @At("RETURN"),
        cancellable = true,
        require = 0
    )
    private static void firecontrolcompat$addSonarCandidates(
            Level level,
            BlockPos anchor,
            Set<?> alreadyBound,
            boolean advancedMode,
            CallbackInfoReturnable<List<BindingSessionPayload.Candidate>> cir
    ) {
        // Advanced mode returns the handler's list as it is.
        if (advancedMode) return;
        try {
            List<BindingSessionPayload.Candidate> base = cir.getReturnValue();
            if (base == null) return;
            List<BindingSessionPayload.Candidate> sonar =
                    SonarCandidates.add(level, anchor, base);
            // No sonar additions leaves the original list instance in place.
            if (sonar.isEmpty()) return;
            List<BindingSessionPayload.Candidate> merged =
                    new ArrayList<>(base.size() + sonar.size());
            merged.addAll(base);
            merged.addAll(sonar);
            // List.copyOf throws on a null element, and the catch below then keeps the original
            // result.
            cir.setReturnValue(List.copyOf(merged));
        } catch (Throwable ignored) {
        }
    }
}
