/*
 * Turns an SFM medium cannon round stack into a SensorFuzedMediumcannonProjectile and copies the
 * stack's fuze and tracer data onto it. getEntityType names SFM_MEDIUMSHELL.
 * getMediumcannonProjectile spawns that type, and getMediumcannonProperties uses it as the lookup
 * key in the HEAP properties handler. getCartridgeType pairs the round with the SFM cartridge
 * item, whose creative entry holds this round.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.SensorFuzedMediumcannonProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.index.CBCModernWarfareMunitionPropertiesHandlers;
import riftyboi.cbcmodernwarfare.munitions.ItemStackDataUtil;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.FuzedMediumItemMunition;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonRoundItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap.HEAPMediumcannonProjectileProperties;

public class SfmMediumcannonRoundItem extends MediumcannonRoundItem implements FuzedMediumItemMunition{
    public SfmMediumcannonRoundItem(Properties pProperties) {
        super(pProperties);
    }

    public AbstractMediumcannonProjectile getMediumcannonProjectile(ItemStack stack, Level level) {
        SensorFuzedMediumcannonProjectile projectile = CbcModernWarfareCompat.SFM_MEDIUMSHELL.get().create(level);
        // EntityType.create may yield null. Then both the fuze and tracer steps are skipped and
        // null is returned as is.
        if (projectile != null) {
            ItemStack fuze = ItemStackDataUtil.getFuze(stack);
            // The fuze is only set when the stack holds a non-empty one. A round without a stored
            // fuze leaves setFuze uncalled.
            if (!fuze.isEmpty()) {
                projectile.setFuze(fuze);
            }

            if (ItemStackDataUtil.isTracer(stack)) {
                projectile.setTracer(true);
            }
        }

        return projectile;
    }

    public MediumcannonProjectilePropertiesComponent getMediumcannonProperties(ItemStack stack) {
        // The HEAP handler's entry for the SFM shell type must be HEAP properties, or this cast
        // throws ClassCastException.
        return ((HEAPMediumcannonProjectileProperties) CBCModernWarfareMunitionPropertiesHandlers.HEAP_MEDIUMCANNON
                .getPropertiesOf(getEntityType(stack))).mediumcannonProperties();
    }

    @Override
    public EntityType<?> getEntityType(ItemStack stack) {
        return CbcModernWarfareCompat.SFM_MEDIUMSHELL.get();
    }

    @Override
    public ItemStack getCartridgeType() {
        return new ItemStack(CbcModernWarfareCompat.SFM_MEDIUMCANNON_CARTRIDGE.get());
    }
}
