// Stand-in for Yuushya's ShowBlockScreen: the screen that edits what a show block shows; it has no widgets of its own
// here.
package com.yuushya.modelling.gui.showblock;

import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ShowBlockScreen extends Screen {
    private final ShowBlockEntity blockEntity;

    public ShowBlockScreen(ShowBlockEntity blockEntity) {
        super(Component.empty());
        this.blockEntity = blockEntity;
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
