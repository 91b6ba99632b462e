/*
 * Redirects the displayName() call inside the controller's cycleAircraftWeapon, so the announced
 * name of the newly chosen aircraft weapon can change while the chosen type stays as is. It
 * inspects the controller's bound aircraft missile racks in the block entity's level. For the
 * close-range weapon, the first rack that BeamMissileCompat reports as IR-loaded yields a fixed
 * literal name. For the direct air-to-ground weapon, BombRackCompat may supply a slot name. With
 * no level, or when neither case applies, the original name is kept.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.BeamMissileCompat;
import com.cytalix.firecontrolcompat.BombRackCompat;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 切换飞机武器时的提示名称。
 *
 * <p>只改提示名称，不改武器本身：
 * <p>- 近距武器：任一导弹架装有红外弹时显示为空射红外弹
 * <p>- 对地直射武器：导弹架给出名称时显示该名称
 */
@Mixin(StabilizerControllerBlockEntity.class)
public abstract class AircraftWeaponNameDisplayMixin {

    @Redirect(
            method = "cycleAircraftWeapon",
            at = @At(value = "INVOKE",
                    target = "Lcom/hooya/stabilizedturret/content/controller/MianbaoAircraftCompat$WeaponType;displayName()Lnet/minecraft/network/chat/Component;"),
            require = 0
    )
    private Component firecontrolcompat$weaponDisplayName(MianbaoAircraftCompat.WeaponType type) {
        // The cast through Object is needed because the mixin class is not declared as a
        // controller subtype; at runtime this is the controller.
        StabilizerControllerBlockEntity controller = (StabilizerControllerBlockEntity) (Object) this;
        Level level = controller.getLevel();
        // A null level, such as on a block entity not yet placed in a world, skips all rack
        // checks.
        if (level != null) {
            if (type == MianbaoAircraftCompat.WeaponType.CLOSE) {
                // The raw List cast lets the loop treat each rack as a BindingRef; the search
                // returns at the first IR-loaded rack.
                for (BindingRef rack : (List<BindingRef>) (List) controller.getAircraftMissileRacks()) {
                    if (BeamMissileCompat.isIrRackLoaded(level, rack)) {
                        return Component.literal("\u7a7a\u5c04\u7ea2\u5916\u5f39");
                    }
                }
            } else if (type == MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) {
                // The whole rack list and the controller's position are passed in; a null result
                // means no name override.
                String name = BombRackCompat.airToGroundSlotName(level, controller.getAircraftMissileRacks(), controller.getBlockPos());
                if (name != null) {
                    return Component.literal(name);
                }
            }
        }
        return type.displayName();
    }
}
