/*
 * After RwrThreatCollector.collect returns, removes the threats that IffRadar.friendlyThreat marks
 * as friendly to the controller's own channels. The list is replaced only when at least one threat
 * was removed.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.RwrThreat;
import com.hooya.stabilizedturret.content.controller.RwrThreatCollector;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.IffRadar;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drops RWR threats that IffRadar judges friendly to the controller's own channels.
 */
@Mixin(RwrThreatCollector.class)
public abstract class RwrThreatFilterMixin {

    @Inject(method = "collect", at = @At("RETURN"), cancellable = true)
    private static void firecontrolcompat$dropFriendlyThreats(
        StabilizerControllerBlockEntity controller,
        CallbackInfoReturnable<List<RwrThreat>> cir
    ) {
        List<RwrThreat> threats = cir.getReturnValue();
        Level level = controller == null ? null : controller.getLevel();
        // A missing level or an empty result leaves the collector's list as it is.
        if (level == null || threats == null || threats.isEmpty()) return;

        Set own = IffRadar.ownChannels(level, controller);
        // With no own channels there is nothing to compare against, so the filter is skipped.
        if (own.isEmpty()) return;

        List<RwrThreat> filtered = new ArrayList<>(threats.size());
        for (RwrThreat threat : threats) {
            if (!IffRadar.friendlyThreat(level, threat, own)) filtered.add(threat);
        }
        // Unchanged results keep the original list instance, and a filtered result becomes an
        // unmodifiable copy.
        if (filtered.size() != threats.size()) cir.setReturnValue(List.copyOf(filtered));
    }
}
