package com.cytalix.firecontrolcompat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Inventory item for a missile; stacks to six and shows its translated description lines as a tooltip.
 */
public class FireControlMissileItem extends Item {
    private final String descriptionPrefix;

    /**
     * Tooltip line i uses the key descriptionPrefix + ".description_" + i.
     */
    public FireControlMissileItem(String descriptionPrefix) {
        super(new Item.Properties().stacksTo(6));
        this.descriptionPrefix = descriptionPrefix;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // At most eight lines, description_0 to description_7, stopping at the first untranslated
        // key.
        for (int i = 0; i < 8; i++) {
            String key = descriptionPrefix + ".description_" + i;
            MutableComponent line = Component.translatable(key);
            // An untranslated key means there are no further description lines.
            if (key.equals(line.getString())) {
                return;
            }
            tooltip.add(line.withStyle(ChatFormatting.GRAY));
        }
    }
}
