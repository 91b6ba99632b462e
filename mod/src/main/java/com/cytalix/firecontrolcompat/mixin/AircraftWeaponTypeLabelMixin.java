/*
 * Rewrites the return value of WeaponType.displayName itself, so every caller, including the
 * stock-name fallbacks of the redirects on that call, gets the same label. For the air-to-ground
 * direct slot the label comes from AtgmAirRack.recentLabel first, then from the payload's ground
 * slot name while isNameFresh holds, and otherwise the stock name stays. Each decision goes
 * through report, which logs only when the slot, label or source differs from the last line.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.cytalix.firecontrolcompat.AtgmAirRack;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.network.SeekerHudPayload;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 在 WeaponType.displayName() 这个共同入口收口武器标签。空对地直射槽优先取 ir-atgm 最近的标签，
 * 其次取新鲜 payload 里的地面槽位名；都没有时保留原版名字。近距槽只记录，不改名字。
 */
@Mixin(targets = "com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat$WeaponType")
public abstract class AircraftWeaponTypeLabelMixin {
    /**
     * Static, so one value is shared by every enum constant. It starts empty, and since a real key
     * always contains '/', the first report always logs.
     */
    private static String firecontrolcompat$lastLogged = "";

    /**
     * At RETURN the stock value is already available through getReturnValue, and cancellable is
     * what allows setReturnValue to replace it.
     */
    @Inject(method = "displayName", at = @At("RETURN"), cancellable = true, require = 0)
    private void firecontrolcompat$slotName(CallbackInfoReturnable<Component> callback) {
        try {
            // Held as Object so it can be compared by identity with the enum constants, because
            // the mixin class itself is not the enum type.
            Object self = this;
            boolean air = self == MianbaoAircraftCompat.WeaponType.CLOSE;
            boolean ground = self == MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT;
            if (!air && !ground) return;
            // Example: AIR_TO_GROUND_DIRECT becomes "air_to_ground_direct".
            String slot = ((Enum<?>) self).name().toLowerCase(Locale.ROOT);
            // A null stock value is recorded as "-" so the log line and key stay readable.
            String stock = callback.getReturnValue() == null ? "-" : callback.getReturnValue().getString();
            if (air) {
                // 近距槽保留原版名字，只记录。
                firecontrolcompat$report(slot, stock, "native", stock);
                return;
            }
            String label = AtgmAirRack.recentLabel();
            String source = "ir-atgm";
            if (label == null || label.isBlank()) {
                long now = System.currentTimeMillis();
                label = SeekerHudPayload.isNameFresh(now) ? SeekerHudPayload.groundSlotName() : null;
                // The source is set to payload even when the payload yields null, but the check
                // below then reports native instead.
                source = "payload";
            }
            if (label == null || label.isBlank()) {
                firecontrolcompat$report(slot, stock, "native", stock);
                return;
            }
            firecontrolcompat$report(slot, label, source, stock);
            // This is the only path that changes the returned name.
            callback.setReturnValue(Component.literal(label));
        } catch (Throwable throwable) {
            // 标签纯视觉，异常绝不能冒进渲染路径。
        }
    }

    private static void firecontrolcompat$report(String slot, String label, String source, String stock) {
        // Example key: "air_to_ground_direct/payload/" followed by the label, so a change in any
        // part produces a new line.
        String key = slot + '/' + source + '/' + label;
        if (key.equals(firecontrolcompat$lastLogged)) return;
        firecontrolcompat$lastLogged = key;
        // 只在槽位/名字/来源任一变化时出一行。
        FireControlCompat.LOGGER.info("[firecontrolcompat] weapon label: slot={} name={} src={} stock={}",
                slot, label, source, stock);
    }
}
