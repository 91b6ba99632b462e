// Stand-in for LowDragLib2's Button: a clickable element; a click reaches its on-click listener.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;

import net.minecraft.network.chat.Component;

public class Button extends UIElement {
    public Button(Component text) {
    }

    public Button setOnClick(UIEventListener listener) {
        addEventListener("click", listener);
        return this;
    }

    /** The pointer: a left click on the button. */
    public void click() {
        dispatchEvent("mouseDown", new UIEvent(0));
        dispatchEvent("click", new UIEvent(0));
    }
}
