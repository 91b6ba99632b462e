/*
 * Cartridge item for the SAP medium cannon round, whose creative tab entry comes already loaded
 * with a SAP round.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;

import net.minecraft.world.item.ItemStack;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonCartridgeItem;

public class SapMediumcannonCartridgeItem extends MediumcannonCartridgeItem {
    public SapMediumcannonCartridgeItem(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public ItemStack getCreativeTabCartridgeItem() {
        ItemStack preloadedCartridge = new ItemStack(this);
        ItemStack projectile = new ItemStack(CbcModernWarfareCompat.SAP_MEDIUMCANNON_ROUND.get());
        // A new round stack is passed to the inherited writeProjectile together with the cartridge
        // it goes into. Each call builds both stacks from scratch.
        writeProjectile(projectile, preloadedCartridge);
        return preloadedCartridge;
    }
}
