// Stand-in for CBC Modern Warfare's MediumcannonCartridgeItem: a cartridge case that a round is loaded into.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class MediumcannonCartridgeItem extends Item {
    public MediumcannonCartridgeItem(Properties properties) {
        super(properties);
    }

    /** The cartridge as the creative tab lists it. */
    public ItemStack getCreativeTabCartridgeItem() {
        return new ItemStack(this);
    }

    /** Loads the round into the cartridge: its item id (and its own data) go under "Projectile". */
    public static void writeProjectile(ItemStack projectile, ItemStack cartridge) {
        CompoundTag tag = projectile.getCustomData().copy();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(projectile.getItem()).toString());
        CompoundTag data = cartridge.getCustomData().copy();
        data.put("Projectile", tag);
        cartridge.setCustomData(data);
    }
}
