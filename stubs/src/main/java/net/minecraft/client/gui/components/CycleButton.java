// Stand-in for Minecraft's CycleButton: a button that steps through its values on each click and reports the new one.
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int width, int height, List<T> values, int index,
                        Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, valueStringifier.apply(values.get(index)));
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.index = index;
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public T getValue() {
        return values.get(index);
    }

    @Override
    public void onClick(double mx, double my) {
        // Always steps forward one, wrapping to the first value; Minecraft's CycleButton steps
        // back while Shift is held and also cycles on mouse scroll.
        index = (index + 1) % values.size();
        // The tooltip is not recomputed for the new value, unlike Minecraft, which updates it on
        // each change.
        setMessage(valueStringifier.apply(getValue()));
        onValueChange.onValueChange(this, getValue());
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;
        private Function<T, Tooltip> tooltip = value -> null;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            this.initialValue = value;
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** Shows only the value, not "caption: value" (the stand-in's message is always the value). */
        public Builder<T> displayOnlyValue() {
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component caption, OnValueChange<T> onValueChange) {
            int index = initialValue == null ? 0 : Math.max(values.indexOf(initialValue), 0);
            CycleButton<T> button = new CycleButton<>(x, y, width, height, values, index, valueStringifier, onValueChange);
            button.setTooltip(tooltip.apply(button.getValue()));
            return button;
        }
    }
}
