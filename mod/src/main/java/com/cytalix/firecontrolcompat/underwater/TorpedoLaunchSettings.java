/*
 * Gathers the three launch parameters a torpedo takes at firing. They come from the per-controller
 * entry in TorpedoSettingsStore, or from the global torpedo settings in FireControlLeadSettings
 * when no controller is found. forTube resolves the tube's bound controller first, while
 * forController reads the store with no fallback.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlLeadSettings;
import com.cytalix.firecontrolcompat.TorpedoSettingsStore;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** 发射时交给鱼雷的参数：是否定深、深度与激活距离。 */
public final class TorpedoLaunchSettings {

    public record Values(boolean holdDepth, double depth, double activation) {}

    private TorpedoLaunchSettings() {
    }

    /** 读不到控制器设置时的默认值，取自全局设置。 */
    public static Values plain() {
        return new Values(
                FireControlLeadSettings.torpedoHoldDepth(),
                FireControlLeadSettings.torpedoDepth(),
                FireControlLeadSettings.torpedoActivationDistance());
    }

    /** 发射管所接控制器的设置，找不到控制器就用默认值。 */
    public static Values forTube(final Level level, final BlockEntity tube) {
        // An unbound tube, or a binding whose stored position no longer holds a controller, falls
        // back to plain.
        if (tube == null) return plain();
        final StabilizerControllerBlockEntity controller = TorpedoTubeBinding.controller(tube);
        return controller == null ? plain() : forController(level, controller);
    }

    /** 控制器上存的鱼雷设置。 */
    public static Values forController(final Level level, final StabilizerControllerBlockEntity controller) {
        final TorpedoSettingsStore.Entry entry = TorpedoSettingsStore.of(level, controller);
        return new Values(entry.holdDepth(), entry.depth(), entry.activation());
    }
}
