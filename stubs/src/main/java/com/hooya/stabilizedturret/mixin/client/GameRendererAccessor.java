// Stand-in for the fire-control mod's GameRendererAccessor: its accessor mixin on GameRenderer for the view's field
// of view.
package com.hooya.stabilizedturret.mixin.client;

import net.minecraft.client.Camera;

public interface GameRendererAccessor {
    double stabilizedTurret$getFov(Camera camera, float partialTick, boolean useFovSetting);
}
