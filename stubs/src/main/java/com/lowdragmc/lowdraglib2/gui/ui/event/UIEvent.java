// Stand-in for LowDragLib2's UIEvent: a pointer event travelling to an element's listeners.
package com.lowdragmc.lowdraglib2.gui.ui.event;

public class UIEvent {
    public final int button;

    public UIEvent(int button) {
        this.button = button;
    }

    public void stopPropagation() {
    }
}
