/*
 * Turns an ATGM medium cannon round stack into its projectile entity and supplies the firing data
 * for it. getEntityType names the ATGM_MEDIUMSHELL type. getMediumcannonProjectile spawns that
 * type, and getMediumcannonProperties uses it as the lookup key in the HEAP properties handler.
 * getCartridgeType links the round to the ATGM cartridge item, whose creative entry embeds this
 * round in turn.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.AtgmMediumcannonProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.index.CBCModernWarfareMunitionPropertiesHandlers;
import riftyboi.cbcmodernwarfare.munitions.ItemStackDataUtil;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonRoundItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap.HEAPMediumcannonProjectileProperties;

public class AtgmMediumcannonRoundItem extends MediumcannonRoundItem{
    public AtgmMediumcannonRoundItem(Properties pProperties) {
        super(pProperties);
    }

    public AbstractMediumcannonProjectile getMediumcannonProjectile(ItemStack stack, Level level) {
        // EntityType.create can return null, so the tracer flag is copied only when an entity was
        // made. A null result is handed straight back to the caller.
        AtgmMediumcannonProjectile projectile = CbcModernWarfareCompat.ATGM_MEDIUMSHELL.get().create(level);
        if (projectile != null && ItemStackDataUtil.isTracer(stack)) {
            projectile.setTracer(true);
        }
        return projectile;
    }

    public MediumcannonProjectilePropertiesComponent getMediumcannonProperties(ItemStack stack) {
        // The handler's entry for the ATGM shell type must be HEAP properties, or this cast throws
        // ClassCastException.
        return ((HEAPMediumcannonProjectileProperties) CBCModernWarfareMunitionPropertiesHandlers.HEAP_MEDIUMCANNON
                .getPropertiesOf(getEntityType(stack))).mediumcannonProperties();
    }

    @Override
    public EntityType<?> getEntityType(ItemStack stack) {
        return CbcModernWarfareCompat.ATGM_MEDIUMSHELL.get();
    }

    @Override
    public ItemStack getCartridgeType() {
        return new ItemStack(CbcModernWarfareCompat.ATGM_MEDIUMCANNON_CARTRIDGE.get());
    }
}
