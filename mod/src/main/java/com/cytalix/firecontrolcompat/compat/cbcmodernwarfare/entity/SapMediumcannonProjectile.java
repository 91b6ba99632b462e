/*
 * An APHE medium-cannon round that keeps all of its parent's behaviour and only reports the compat
 * mod's SAP round as its item, for example when it is picked or displayed.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.aphe.APHEMediumcannonProjectile;

public class SapMediumcannonProjectile extends APHEMediumcannonProjectile {
    public SapMediumcannonProjectile(EntityType<? extends SapMediumcannonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack(CbcModernWarfareCompat.SAP_MEDIUMCANNON_ROUND.get());
    }
}
