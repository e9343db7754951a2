// Stand-in for Minecraft 1.21.1: net.minecraft.client.gui.components.CycleButton (+Builder): each click steps to the next value.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> display;
    private final Function<T, Tooltip> tooltips;
    private final OnValueChange<T> onChange;
    private int index;

    private CycleButton(int x, int y, int w, int h, Component name, List<T> values, int index,
                        Function<T, Component> display, Function<T, Tooltip> tooltips, OnValueChange<T> onChange) {
        super(x, y, w, h, name);
        this.name = name;
        this.values = values;
        this.index = index;
        this.display = display;
        this.tooltips = tooltips;
        this.onChange = onChange;
        update();
    }

    public static <T> Builder<T> builder(Function<T, Component> display) {
        return new Builder<>(display);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        // The game shows CommonComponents.OPTION_ON/OFF, "ON"/"OFF" in English.
        return new Builder<Boolean>(b -> Component.literal(b ? "ON" : "OFF"))
            .withValues(true, false).withInitialValue(initial);
    }

    public T getValue() {
        return values.get(index);
    }

    private void update() {
        setMessage(Component.literal(name.getString() + ": " + display.apply(getValue()).getString()));
        if (tooltips != null) setTooltip(tooltips.apply(getValue()));
    }

    @Override
    public void onClick(double mx, double my) {
        // Each click always steps forward; in Minecraft a click with Shift held steps back one
        // value, and scrolling over the button also cycles it, which this stub does not do.
        index = (index + 1) % values.size();
        update();
        onChange.onValueChange(this, getValue());
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> display;
        private List<T> values = List.of();
        private T initial;
        private Function<T, Tooltip> tooltips;

        public Builder(Function<T, Component> display) {
            this.display = display;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            this.initial = value;
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltips) {
            this.tooltips = tooltips;
            return this;
        }

        public CycleButton<T> create(int x, int y, int w, int h, Component name, OnValueChange<T> onChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            int i = initial == null ? 0 : Math.max(0, values.indexOf(initial));
            return new CycleButton<>(x, y, w, h, name, values, i, display, tooltips, onChange);
        }
    }
}
