/*
 * Replaces each displayName call made while building the radar HUD's aircraft weapon lines with a
 * lookup against the client-side seeker HUD payload. A fresh payload can rename the close slot or
 * the air-to-ground direct slot. A stale payload, or any other weapon type, returns the stock
 * name.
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
 * 雷达 HUD 武器行显示的武器名，本侧也接管。
 *
 * <p>编辑原则：只在新鲜的 payload 把槽位确指为具体武器时改动文案（反辐射导弹 / 空射红外弹 /
 * 地面槽位名），其余一切原样回落到原版 {@code displayName()}，也不给原版的名字加任何前后缀。
 *
 * @see SeekerHudPayload
 */
@Mixin(RadarHudRenderer.class)
public abstract class AircraftWeaponHudNameMixin {

    /**
     * Only the matching displayName invocation inside aircraftWeaponHudLines is replaced, and
     * require = 0 lets the redirect match nothing without error.
     */
    @Redirect(
            method = "aircraftWeaponHudLines",
            at = @At(value = "INVOKE",
                    target = "Lcom/hooya/stabilizedturret/content/controller/MianbaoAircraftCompat"
                            + "$WeaponType;displayName()Lnet/minecraft/network/chat/Component;"),
            require = 0)
    private static Component firecontrolcompat$hudWeaponDisplayName(MianbaoAircraftCompat.WeaponType type) {
        // Freshness is judged against the current wall-clock time, and a stale payload
        // short-circuits every weapon type to its stock name.
        if (!SeekerHudPayload.isFresh(System.currentTimeMillis())) return type.displayName();
        if (type == MianbaoAircraftCompat.WeaponType.CLOSE) {
            // 反辐射导弹槽优先，其次才判空射红外弹。
            if ("反辐射导弹".equals(SeekerHudPayload.groundSlotName())) {
                return Component.literal("反辐射导弹");
            }
            // Reached only when the ground slot name is not the anti-radiation name, which keeps
            // that name's priority.
            if (SeekerHudPayload.isAircraftIrSelected()) {
                return Component.literal("空射红外弹");
            }
        }
        if (type == MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) {
            String name = SeekerHudPayload.groundSlotName();
            // A null slot name falls through to the stock name at the end.
            if (name != null) return Component.literal(name);
        }
        return type.displayName();
    }
}
