/*
 * Swaps the label returned for any weapon input that maps to the CLOSE weapon type, using the name
 * and selection state held by SeekerHudPayload; all other inputs keep the native label. Logging
 * goes through a static last-row key, so an unchanged slot, source and name pair is not logged
 * again on each render call.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.FireControlWeaponInputs;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.network.SeekerHudPayload;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 近炸（CLOSE）武器槽位的名称显示：收到的名称新鲜时，按选择改为反辐射导弹或空射红外弹，
 * 否则保留原名。require=0：方法漂移则静默不应用。
 */
@Mixin(FireControlWeaponInputs.class)
public abstract class WeaponSlotLabelMixin {

    /**
     * Static flag, set on the first call, so the applied message is logged only once.
     */
    private static boolean firecontrolcompat$applied;
    /**
     * Last logged slot/source/name key; a built row always contains slashes, so it never matches
     * this empty start and the first report always logs.
     */
    private static String  firecontrolcompat$lastRow = "";

    @Inject(method = "label",
            at = @At("RETURN"), cancellable = true, require = 0)
    private static void firecontrolcompat$armSlotName(
            int input, CallbackInfoReturnable<Component> cir) {
        try {
            if (!firecontrolcompat$applied) {
                firecontrolcompat$applied = true;
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] weapon label mixin applied: FireControlWeaponInputs.label(int)->Component first={}",
                        input);
            }
            // 只改近炸槽位。
            if (FireControlWeaponInputs.aircraftWeapon(input) != MianbaoAircraftCompat.WeaponType.CLOSE) return;
            Component orig = cir.getReturnValue();
            String stock = orig == null ? "-" : orig.getString();
            // When the name is stale, the stock label stays and the source is reported as stale.
            if (!SeekerHudPayload.isNameFresh(System.currentTimeMillis())) {
                firecontrolcompat$report(input, stock, "stale", stock);
                return;
            }
            String name = null;
            String src  = "native";
            // 反辐射优先，其次空射红外。
            if ("反辐射导弹".equals(SeekerHudPayload.groundSlotName())) {
                name = "反辐射导弹";
                src = "arm";
            } else if (SeekerHudPayload.isAircraftIrSelected()) {
                name = "空射红外弹";
                src = "ir";
            }
            if (name == null) {
                firecontrolcompat$report(input, stock, "native", stock);
                return;
            }
            cir.setReturnValue(Component.literal(name));
            firecontrolcompat$report(input, name, src, stock);
        } catch (Throwable ignored) {
            // 纯装饰注入必须静默降级。
        }
    }

    /** 只在槽位/来源/名称变化时记日志。 */
    private static void firecontrolcompat$report(int slot, String name, String src, String stock) {
        // For example slot 3 with source arm gives "3/arm/反辐射导弹"; the stock name is not part of
        // the key, so a change to the stock name alone does not log again.
        String row = slot + "/" + src + "/" + name;
        if (row.equals(firecontrolcompat$lastRow)) return;
        firecontrolcompat$lastRow = row;
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] weapon label: slot={} name={} src={} stock={}",
                slot, name, src, stock);
    }
}
