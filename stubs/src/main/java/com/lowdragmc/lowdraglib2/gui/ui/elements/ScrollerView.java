// Stand-in for LowDragLib2's ScrollerView: a scrolling container whose rows sit in a view container.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.function.Consumer;

public class ScrollerView extends UIElement {
    private final UIElement container = new UIElement();

    public ScrollerView() {
        addChildren(container);
    }

    public ScrollerView viewContainer(Consumer<UIElement> change) {
        change.accept(container);
        return this;
    }

    public void addScrollViewChild(UIElement child) {
        container.addChildren(child);
    }

    public void clearAllScrollViewChildren() {
        container.getChildren().clear();
    }
}
