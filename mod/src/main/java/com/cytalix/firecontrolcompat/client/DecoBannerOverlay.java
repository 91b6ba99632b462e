/*
 * On each creative inventory render, looks up DecoRegistry sections for the selected tab and works
 * out which item row is at the top of the scroll. It then draws each section's banner sprite and
 * translated title over the grid rows in view. The selected tab and scroll offset are read from
 * private fields by reflection, and the Field objects are cached. A reflection failure yields no
 * tab, so nothing is drawn, or a first row of 0.
 */
package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.deco.DecoRegistry;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Draws a banner sprite with a translated section title over the creative inventory grid for each
 * {@link DecoRegistry} section whose banner row is currently visible.
 */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class DecoBannerOverlay {

    // One grid row tall and the full grid width.
    private static final int BANNER_WIDTH = 162;
    private static final int BANNER_HEIGHT = 18;

    // Creative inventory panel size and item grid layout.
    private static final int PANEL_WIDTH = 195;
    private static final int PANEL_HEIGHT = 136;
    private static final int GRID_COLUMNS = 9;
    private static final int VISIBLE_ROWS = 5;

    private static Field selectedTabField;
    private static Field scrollOffsField;

    private DecoBannerOverlay() {
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof CreativeModeInventoryScreen screen)) {
            return;
        }
        DecoRegistry.Sections sections = DecoRegistry.sectionsFor(selectedTab());
        if (sections == null) {
            return;
        }

        GuiGraphics gg = event.getGuiGraphics();
        // Centres the panel. A 427-wide screen gives (427 - 195) / 2 = 116.
        int panelX = (screen.width - PANEL_WIDTH) / 2;
        int panelY = (screen.height - PANEL_HEIGHT) / 2;
        int firstRow = firstVisibleRow(screen);
        for (int i = 0; i < sections.count(); i++) {
            // bannerRow is an absolute item row, so subtracting the first visible row gives the
            // on-screen row. Only rows 0 to 4 are drawn.
            int gridRow = sections.bannerRow(i) - firstRow;
            if (gridRow < 0 || gridRow >= VISIBLE_ROWS) {
                continue;
            }
            // 17 is the grid's top offset and 18 the pixel height of a row, so on-screen row 2
            // lands at panelY + 53.
            int bannerY = panelY + 17 + gridRow * 18;
            int bannerX = panelX + 8;
            gg.blitSprite(sections.sprite(i), bannerX, bannerY,
                    BANNER_WIDTH, BANNER_HEIGHT);
            gg.drawString(Minecraft.getInstance().font,
                    Component.translatable(sections.titleKey(i)),
                    bannerX + 5, bannerY + 5, 0xFFFFFF, true);
        }
    }

    private static CreativeModeTab selectedTab() {
        try {
            if (selectedTabField == null) {
                selectedTabField = CreativeModeInventoryScreen.class.getDeclaredField("selectedTab");
                selectedTabField.setAccessible(true);
            }
            // Read with a null receiver, as for a static field. Any other value type yields null.
            Object value = selectedTabField.get(null);
            return value instanceof CreativeModeTab tab ? tab : null;
        } catch (Throwable e) {
            return null;
        }
    }

    private static int firstVisibleRow(CreativeModeInventoryScreen screen) {
        // A missing menu counts as zero items, which makes the first row 0.
        int itemCount = screen.getMenu() == null ? 0 : screen.getMenu().items.size();
        // Rounded-up row count minus visible rows. 60 items give 7 rows, so the top row can be at
        // most 2.
        int maxFirstRow = (itemCount + GRID_COLUMNS - 1) / GRID_COLUMNS - VISIBLE_ROWS;
        if (maxFirstRow <= 0) {
            return 0;
        }
        try {
            if (scrollOffsField == null) {
                scrollOffsField = CreativeModeInventoryScreen.class.getDeclaredField("scrollOffs");
                scrollOffsField.setAccessible(true);
            }
            float offset = scrollOffsField.getFloat(screen);
            // Scales the 0-to-1 scroll offset to a row and rounds it. An offset of 0.6 with a
            // maximum of 2 gives 1.2 + 0.5, truncated to 1.
            return Math.max((int) (offset * maxFirstRow + 0.5F), 0);
        } catch (Throwable e) {
            return 0;
        }
    }
}
