/*
 * Appends translated tooltip lines to this mod's cannon-round items on the client game event bus.
 * onTooltip filters by the item's registry namespace and path, then picks one translation key,
 * plus two warning keys for one prefix. It passes these to add, which writes a gray main line
 * followed by any warning lines.
 */
package com.cytalix.firecontrolcompat.client;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * 为本模组的 <b>mediumcannon</b> round 物品及 sfm_submunition 附加说明。
 *
 * <p>在客户端监听 {@link ItemTooltipEvent}，按物品 {@code registry path}
 * 的前缀，把对应的 <i>tooltip.firecontrolcompat.*</i> 追加到提示框里。
 *
 * <p>仅调整客户端文本展示，不改动任何数值 / 配方 / AI。
 */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class MediumcannonRoundTooltips {

    /**
     * This colour is used for the extra warning lines, while the main line is always gray.
     */
    private static final ChatFormatting WARNING_COLOUR = ChatFormatting.LIGHT_PURPLE;

    private MediumcannonRoundTooltips() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty()) {
            return;
        }

        Item item = stack.getItem();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // Items from any other namespace get no added lines.
        if (!"firecontrolcompat".equals(id.getNamespace())) {
            return;
        }
        String path = id.getPath();

        // sfm_submunition 不含 mediumcannon，单独处理
        if (path.equals("sfm_submunition")) {
            // This path lacks the mediumcannon substring, so it is matched exactly here before the
            // substring filter below would drop it.
            add(event, "tooltip.firecontrolcompat.sfm_submunition", null);
            return;
        }

        // The path must contain mediumcannon anywhere. The prefix checks then choose the key, and
        // the first match wins in the order traffic_cone, atgm, sap, sfm.
        if (!path.contains("mediumcannon")) {
            return;
        }
        String rest = path;

        // Only this prefix adds warnings, giving one gray line plus two light purple lines, three
        // in total.
        if (rest.startsWith("traffic_cone")) {
            add(event,
                "tooltip.firecontrolcompat.traffic_cone_round",
                new String[]{
                    "tooltip.firecontrolcompat.traffic_cone_warn_creative",
                    "tooltip.firecontrolcompat.traffic_cone_warn_pvp"});
        } else if (rest.startsWith("atgm")) {
            add(event, "tooltip.firecontrolcompat.atgm_round", null);
        } else if (rest.startsWith("sap")) {
            add(event, "tooltip.firecontrolcompat.sap_round", null);
        } else if (rest.startsWith("sfm")) {
            add(event, "tooltip.firecontrolcompat.sfm_round", null);
        }
        // 其他前缀不追加 tooltip
    }

    /**
     * 把主体描述放在一行（灰色），再把额外的警告行追加在后面（醒目色）。
     */
    private static void add(ItemTooltipEvent event,
                            String translationKey,
                            String[] extraKeys) {
        // The main line is added first, so warnings always follow it.
        event.getToolTip().add(
            Component.translatable(translationKey)
                .withStyle(ChatFormatting.GRAY));

        // A null array means the item gets only the main line.
        if (extraKeys == null) {
            return;
        }
        for (String key : extraKeys) {
            event.getToolTip().add(
                Component.translatable(key).withStyle(WARNING_COLOUR));
        }
    }
}
