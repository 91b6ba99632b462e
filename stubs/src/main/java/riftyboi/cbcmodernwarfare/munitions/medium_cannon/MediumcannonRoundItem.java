// Stand-in for CBC Modern Warfare's MediumcannonRoundItem: a medium-cannon round that makes its projectile.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;

public abstract class MediumcannonRoundItem extends Item {
    protected MediumcannonRoundItem(Properties properties) {
        super(properties);
    }

    public abstract AbstractMediumcannonProjectile getMediumcannonProjectile(ItemStack stack, Level level);

    public abstract MediumcannonProjectilePropertiesComponent getMediumcannonProperties(ItemStack stack);

    public abstract EntityType<?> getEntityType(ItemStack stack);

    public abstract ItemStack getCartridgeType();
}
