// Stand-in for CBC Modern Warfare's FuzedMediumItemMunition: a medium round that takes a fuze.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

public interface FuzedMediumItemMunition {
    EntityType<?> getEntityType(ItemStack stack);

    ItemStack getCartridgeType();
}
