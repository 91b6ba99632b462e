// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory. The selected tab is kept for all
// such screens; its items fill the menu's grid, which scrolls by a fraction from 0 (top) to 1 (bottom).
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends Screen {
    private static CreativeModeTab selectedTab;
    private final ItemPickerMenu menu = new ItemPickerMenu();
    private float scrollOffs;

    public CreativeModeInventoryScreen() {
        super(Component.translatable("container.creative"));
    }

    public ItemPickerMenu getMenu() {
        return menu;
    }

    /** Shows the tab: its items fill the grid, scrolled to the top. */
    public void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        menu.items.clear();
        menu.items.addAll(tab.buildContents());
        scrollOffs = 0.0F;
    }

    /** The menu behind the creative grid. */
    public static class ItemPickerMenu {
        public final List<ItemStack> items = new ArrayList<>();
    }
}
