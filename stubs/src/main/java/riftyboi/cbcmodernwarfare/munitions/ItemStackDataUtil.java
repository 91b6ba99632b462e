// Stand-in for CBC Modern Warfare's ItemStackDataUtil: the tracer flag and the fuze kept on a round's item stack.
package riftyboi.cbcmodernwarfare.munitions;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ItemStackDataUtil {
    private ItemStackDataUtil() {
    }

    public static boolean isTracer(ItemStack stack) {
        return stack.getCustomData().getBoolean("Tracer");
    }

    /** The fuze fitted to the round (named by its item id), or an empty stack. */
    public static ItemStack getFuze(ItemStack stack) {
        String id = stack.getCustomData().getString("Fuze");
        if (id.isEmpty()) return ItemStack.EMPTY;
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
    }
}
