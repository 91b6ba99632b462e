/*
 * Cartridge item for the traffic cone medium cannon round, whose creative tab entry comes already
 * loaded with that round.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;

import net.minecraft.world.item.ItemStack;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonCartridgeItem;

public class TrafficConeMediumcannonCartridgeItem extends MediumcannonCartridgeItem {
    public TrafficConeMediumcannonCartridgeItem(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public ItemStack getCreativeTabCartridgeItem() {
        ItemStack preloadedCartridge = new ItemStack(this);
        ItemStack projectile = new ItemStack(CbcModernWarfareCompat.TRAFFIC_CONE_MEDIUMCANNON_ROUND.get());
        // writeProjectile, inherited from the cartridge base class, is called with the new round
        // stack first and the cartridge second. Both are fresh stacks on every call.
        writeProjectile(projectile, preloadedCartridge);
        return preloadedCartridge;
    }
}
