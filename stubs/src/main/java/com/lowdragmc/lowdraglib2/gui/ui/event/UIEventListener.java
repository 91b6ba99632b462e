// Stand-in for LowDragLib2's UIEventListener: reacts to one kind of UI event.
package com.lowdragmc.lowdraglib2.gui.ui.event;

@FunctionalInterface
public interface UIEventListener {
    void onEvent(UIEvent event);
}
