/*
 * Client game-bus listener that appends translated tooltip lines to this mod's sonar and
 * man-portable sonar items, matched by registry namespace and exact path. Every other item,
 * including another mod's item with the same path, gets no extra lines.
 */
package com.cytalix.firecontrolcompat.client;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@SuppressWarnings("unused") // @EventBusSubscriber auto-discovers
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class CompatItemTooltips {
    private CompatItemTooltips() {
    }

    @SubscribeEvent
    public static void onTooltip(final ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Empty or null stacks get no extra lines.
        if (stack == null || stack.isEmpty()) return;
        ResourceLocation key;
        try {
            // A failed lookup just skips the extra lines instead of breaking tooltip rendering.
            key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        } catch (Throwable t) {
            return;
        }
        if (key == null || !"firecontrolcompat".equals(key.getNamespace())) return;
        String path = key.getPath();

        // Both branches add the item's description key and its matching _hint key; any other path
        // in this namespace adds nothing.
        if ("sonar".equals(path)) {
            add(event, "tooltip.firecontrolcompat.sonar", "tooltip.firecontrolcompat.sonar_hint");
        } else if ("manportable_sonar".equals(path)) {
            add(event, "tooltip.firecontrolcompat.manportable_sonar", "tooltip.firecontrolcompat.manportable_sonar_hint");
        }
    }

    /**
     * Adds the description in gray, then the hint in dark gray below it; a null hint adds only the
     * description, although both callers pass one.
     */
    private static void add(final ItemTooltipEvent event, final String description, final String hint) {
        event.getToolTip().add(Component.translatable(description).withStyle(ChatFormatting.GRAY));
        if (hint != null) {
            event.getToolTip().add(Component.translatable(hint).withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
