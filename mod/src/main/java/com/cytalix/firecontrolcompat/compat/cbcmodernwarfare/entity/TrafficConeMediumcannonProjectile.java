/*
 * An APFSDS medium-cannon round that changes nothing about its parent's flight or impact and only
 * reports the compat mod's traffic-cone round as its item stack.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.apfsds.APFSDSMediumcannonProjectile;

public class TrafficConeMediumcannonProjectile extends APFSDSMediumcannonProjectile {
    public TrafficConeMediumcannonProjectile(EntityType<? extends TrafficConeMediumcannonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack(CbcModernWarfareCompat.TRAFFIC_CONE_MEDIUMCANNON_ROUND.get());
    }
}
