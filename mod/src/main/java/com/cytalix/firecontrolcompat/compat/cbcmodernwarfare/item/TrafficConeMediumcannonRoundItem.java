/*
 * Turns a traffic cone medium cannon round stack into its projectile entity and carries over only
 * the tracer flag, since no fuze is read from the stack. getEntityType names
 * TRAFFIC_CONE_MEDIUMSHELL. getMediumcannonProjectile spawns that type, and
 * getMediumcannonProperties looks it up in the inert projectile properties handler.
 * getCartridgeType links the round to the traffic cone cartridge, whose creative entry embeds this
 * round.
 */
package com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item;

import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.TrafficConeMediumcannonProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.index.CBCModernWarfareMunitionPropertiesHandlers;
import riftyboi.cbcmodernwarfare.munitions.ItemStackDataUtil;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonRoundItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.InertMediumcannonProjectileProperties;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;

public class TrafficConeMediumcannonRoundItem extends MediumcannonRoundItem{
    public TrafficConeMediumcannonRoundItem(Properties pProperties) {
        super(pProperties);
    }

    public AbstractMediumcannonProjectile getMediumcannonProjectile(ItemStack stack, Level level) {
        TrafficConeMediumcannonProjectile projectile = CbcModernWarfareCompat.TRAFFIC_CONE_MEDIUMSHELL.get().create(level);
        // EntityType.create can return null, so the tracer is set only on a created entity. A null
        // result is returned unchanged.
        if (projectile != null && ItemStackDataUtil.isTracer(stack)) {
            projectile.setTracer(true);
        }
        return projectile;
    }
    public MediumcannonProjectilePropertiesComponent getMediumcannonProperties(ItemStack stack) {
        // The inert handler's entry for the traffic cone shell type must be
        // InertMediumcannonProjectileProperties, or the cast throws ClassCastException.
        return ((InertMediumcannonProjectileProperties)CBCModernWarfareMunitionPropertiesHandlers.INERT_MEDIUMCANNON_PROJECTILE
                .getPropertiesOf(this.getEntityType(stack))).mediumcannonProperties();
    }

    @Override
    public EntityType<?> getEntityType(ItemStack stack) {
        return CbcModernWarfareCompat.TRAFFIC_CONE_MEDIUMSHELL.get();
    }

    @Override
    public ItemStack getCartridgeType() {
        return new ItemStack(CbcModernWarfareCompat.TRAFFIC_CONE_MEDIUMCANNON_CARTRIDGE.get());
    }
}
