// Stand-in for Minecraft's ObjectSelectionList: a list of rows of one height; a row that takes the click becomes the selection.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public int getRowWidth() {
        return 220;
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = getX() + width / 2 - getRowWidth() / 2;
        for (int i = 0; i < entries.size(); i++) {
            int top = getY() + i * itemHeight;
            boolean hovered = mouseX >= left && mouseX < left + getRowWidth() && mouseY >= top && mouseY < top + itemHeight;
            entries.get(i).render(graphics, i, top, left, getRowWidth(), itemHeight, mouseX, mouseY, hovered, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isMouseOver(mx, my)) return false;
        // Rows start at the widget's top with no scroll offset or padding, and the row is found
        // from y alone; Minecraft's list also applies its scroll amount and checks the row's x
        // bounds.
        int index = (int) Math.floor((my - getY()) / itemHeight);
        if (index < 0 || index >= entries.size()) return false;
        E entry = entries.get(index);
        if (!entry.mouseClicked(mx, my, button)) return false;
        setSelected(entry);
        return true;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        public abstract Component getNarration();
    }
}
