/*
 * Replaces the displayName call inside cycleAircraftWeapon, so the name shown when cycling to the
 * air-to-ground direct weapon comes from BombRackCompat. BombRackCompat works from the
 * controller's level, its bound missile racks and its own position.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.BombRackCompat;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * When cycling the selected aircraft weapon, AIR_TO_GROUND_DIRECT shows the slot name resolved by
 * {@link BombRackCompat#airToGroundSlotName} from the bound missile racks. Without a resolved name the
 * stock WeaponType name is kept.
 */
@Mixin(StabilizerControllerBlockEntity.class)
public abstract class AircraftWeaponNameDisplayMixin {
    /**
     * Only displayName calls inside cycleAircraftWeapon are affected; require = 0 tolerates the
     * target not being found.
     */
    @Redirect(method = "cycleAircraftWeapon",
            at = @At(value = "INVOKE",
                    target = "Lcom/hooya/stabilizedturret/content/controller/MianbaoAircraftCompat$WeaponType;displayName()Lnet/minecraft/network/chat/Component;"),
            require = 0)
    private Component firecontrolcompat$weaponDisplayName(MianbaoAircraftCompat.WeaponType type) {
        // The double cast through Object is needed because the mixin class is not a subtype of the
        // controller at compile time, though at runtime this is the controller.
        StabilizerControllerBlockEntity controller = (StabilizerControllerBlockEntity) (Object) this;
        Level level = controller.getLevel();
        // A null level, or any other weapon type, skips the lookup and goes straight to the stock
        // name.
        if (level != null && type == MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) {
            String slotName = BombRackCompat.airToGroundSlotName(
                    level,
                    controller.getAircraftMissileRacks(),
                    controller.getBlockPos());
            // A null slot name from the lookup keeps the stock name.
            if (slotName != null) return Component.literal(slotName);
        }
        return type.displayName();
    }
}
