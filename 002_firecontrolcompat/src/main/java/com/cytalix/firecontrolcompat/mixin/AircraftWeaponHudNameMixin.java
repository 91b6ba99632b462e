/*
 * Replaces the weapon name that the radar HUD's aircraft weapon lines take from
 * WeaponType.displayName(). The override applies only while the seeker HUD payload counts as fresh
 * at the current wall-clock time. In that case, the close-range weapon shows a fixed literal name
 * if the payload marks an IR weapon as selected. The direct air-to-ground weapon shows the
 * payload's ground slot name when one is present. Every other case keeps the weapon's own name.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.client.RadarHudRenderer;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.cytalix.firecontrolcompat.network.SeekerHudPayload;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 飞机武器 HUD 行的名称。
 *
 * <p>服务器下发的导引头 HUD 信息还新鲜时：选中红外弹的近距武器显示为空射红外弹，
 * 对地直射武器显示下发的挂架名称；否则沿用原名称。
 */
@Mixin(RadarHudRenderer.class)
public abstract class AircraftWeaponHudNameMixin {

    /**
     * require = 0 makes the redirect optional, so loading does not fail if the targeted call is
     * absent.
     */
    @Redirect(
            method = "aircraftWeaponHudLines",
            at = @At(value = "INVOKE",
                    target = "Lcom/hooya/stabilizedturret/content/controller/MianbaoAircraftCompat"
                            + "$WeaponType;displayName()Lnet/minecraft/network/chat/Component;"),
            require = 0)
    private static Component firecontrolcompat$hudWeaponDisplayName(MianbaoAircraftCompat.WeaponType weapon) {
        // Freshness is checked first, so a stale payload's flags and slot name are never
        // consulted.
        if (!SeekerHudPayload.isFresh(System.currentTimeMillis())) {
            return weapon.displayName();
        }
        if (weapon == MianbaoAircraftCompat.WeaponType.CLOSE && SeekerHudPayload.isAircraftIrSelected()) {
            return Component.literal("\u7a7a\u5c04\u7ea2\u5916\u5f39");
        }
        if (weapon == MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) {
            String override = SeekerHudPayload.groundSlotName();
            // A null slot name falls through to the weapon's default name below.
            if (override != null) {
                return Component.literal(override);
            }
        }
        return weapon.displayName();
    }
}
