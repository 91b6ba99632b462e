// Stand-in for LowDragLib2's Label: a line of text.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import net.minecraft.network.chat.Component;

public class Label extends UIElement {
    private Component text = Component.empty();

    public Label setText(Component text) {
        this.text = text;
        return this;
    }
}
