/*
 * An item for a medium-cannon round whose fired projectile is the ATGM shell entity from the
 * compat registry rather than a stock medium-cannon shell. The entity type, the projectile and the
 * ballistic properties all come from that one registered shell type, so all three stay consistent.
 * The properties are read from the HEAP handler's entry for that type. The cartridge type is the
 * ATGM cartridge item.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.AtgmMediumcannonProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.index.CBCModernWarfareMunitionPropertiesHandlers;
import riftyboi.cbcmodernwarfare.munitions.ItemStackDataUtil;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonRoundItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap.HEAPMediumcannonProjectileProperties;

/**
 * ATGM medium cannon round.  HEAP is used only as the existing medium-cannon
 * property handler; the projectile entity itself is the ATGM shell.
 */
public class AtgmMediumcannonRoundItem extends MediumcannonRoundItem {
    public AtgmMediumcannonRoundItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public AbstractMediumcannonProjectile getMediumcannonProjectile(ItemStack stack, Level level) {
        // The level is passed in so the shell is created in the world that fires it.
        AtgmMediumcannonProjectile projectile =
                CbcModernWarfareCompat.ATGM_MEDIUMSHELL.get().create(level);
        // If creation yields no entity, null goes to the caller and no flags are set.
        if (projectile == null)
            return null;

        // Set on every created shell before the tracer flag is copied from the stack.
        projectile.markGunLaunched();
        if (ItemStackDataUtil.isTracer(stack))
            projectile.setTracer(true);
        return projectile;
    }

    @Override
    public MediumcannonProjectilePropertiesComponent getMediumcannonProperties(ItemStack stack) {
        // The lookup is keyed by the ATGM shell type, so the HEAP handler must hold an entry for
        // that type, and the cast requires it to be HEAP properties.
        return ((HEAPMediumcannonProjectileProperties)
                CBCModernWarfareMunitionPropertiesHandlers.HEAP_MEDIUMCANNON.getPropertiesOf(getEntityType(stack)))
                .mediumcannonProperties();
    }

    @Override
    public EntityType<?> getEntityType(ItemStack stack) {
        // The stack is ignored; every stack maps to the same shell type.
        return CbcModernWarfareCompat.ATGM_MEDIUMSHELL.get();
    }

    @Override
    public ItemStack getCartridgeType() {
        // A fresh single-item stack is built on each call.
        return new ItemStack(CbcModernWarfareCompat.ATGM_MEDIUMCANNON_CARTRIDGE.get());
    }
}
