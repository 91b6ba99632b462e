// Stand-in for LowDragLib2's UIElement: a node of the UI tree with an id, children and event listeners; nothing is laid out or drawn.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class UIElement {
    private String id;
    private final List<UIElement> children = new ArrayList<>();
    private final Map<String, List<UIEventListener>> listeners = new LinkedHashMap<>();
    private final Layout layout = new Layout();
    private final Style style = new Style();

    public UIElement setId(String id) {
        this.id = id;
        return this;
    }

    public UIElement layout(Consumer<Layout> change) {
        change.accept(layout);
        return this;
    }

    public UIElement style(Consumer<Style> change) {
        change.accept(style);
        return this;
    }

    public UIElement addChildren(UIElement... added) {
        children.addAll(List.of(added));
        return this;
    }

    public List<UIElement> getChildren() {
        return children;
    }

    public void addEventListener(String type, UIEventListener listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    /** The pointer: the event reaches this element's listeners of its type. */
    public void dispatchEvent(String type, UIEvent event) {
        for (UIEventListener listener : List.copyOf(listeners.getOrDefault(type, List.of()))) {
            listener.onEvent(event);
        }
    }

    /** Once per client tick while the screen is open, for the whole tree. */
    public void screenTick() {
        for (UIElement child : List.copyOf(children)) child.screenTick();
    }

    /** Flexbox layout settings; the stand-in keeps none of them. */
    public static final class Layout {
        public void positionType(TaffyPosition position) { }
        public void left(float value) { }
        public void top(float value) { }
        public void width(float value) { }
        public void height(float value) { }
        public void heightAuto() { }
        public void flexDirection(FlexDirection direction) { }
        public void alignItems(AlignItems align) { }
        public void gapAll(float gap) { }
    }

    /** Look settings; nothing is drawn here. */
    public static final class Style {
        public void tooltips(Component... lines) { }
        public void backgroundTexture(IGuiTexture texture) { }
    }
}
