/*
 * Turns a SAP medium cannon round stack into its projectile entity and carries over the fuze and
 * tracer data stored on the stack. getEntityType names SAP_MEDIUMSHELL. getMediumcannonProjectile
 * spawns that type, and getMediumcannonProperties uses it as the key into the APHE properties
 * handler. getCartridgeType ties the round to the SAP cartridge item, whose creative entry embeds
 * this round.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.SapMediumcannonProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.index.CBCModernWarfareMunitionPropertiesHandlers;
import riftyboi.cbcmodernwarfare.munitions.ItemStackDataUtil;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.FuzedMediumItemMunition;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonRoundItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.aphe.APHEMediumcannonProjectileProperties;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;

public class SapMediumcannonRoundItem extends MediumcannonRoundItem implements FuzedMediumItemMunition{
    public SapMediumcannonRoundItem(Properties pProperties) {
        super(pProperties);
    }

    public AbstractMediumcannonProjectile getMediumcannonProjectile(ItemStack stack, Level level) {
        SapMediumcannonProjectile projectile = CbcModernWarfareCompat.SAP_MEDIUMSHELL.get().create(level);
        // EntityType.create can return null. In that case neither fuze nor tracer is applied and
        // null is returned.
        if (projectile != null) {
            ItemStack fuze = ItemStackDataUtil.getFuze(stack);
            // An empty fuze stack means no fuze was stored on the round, so setFuze is skipped and
            // no fuze is set on the projectile here.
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
        // Properties come from the APHE handler, not HEAP. The entry registered for the SAP shell
        // type must therefore be APHE properties, or the cast throws ClassCastException.
        return ((APHEMediumcannonProjectileProperties) CBCModernWarfareMunitionPropertiesHandlers.APHE_MEDIUMCANNON
                .getPropertiesOf(getEntityType(stack))).mediumcannonProperties();
    }

    @Override
    public EntityType<?> getEntityType(ItemStack stack) {
        return CbcModernWarfareCompat.SAP_MEDIUMSHELL.get();
    }

    @Override
    public ItemStack getCartridgeType() {
        return new ItemStack(CbcModernWarfareCompat.SAP_MEDIUMCANNON_CARTRIDGE.get());
    }
}
