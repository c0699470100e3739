// Stand-in for Minecraft's CycleButton (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** A button that steps through values and shows {@code Label: VALUE}. */
public class CycleButton<T> extends AbstractWidget {
    private final Function<T, Component> toText;
    private final List<T> values;
    private final OnValueChange<T> onChange;
    private T value;

    private CycleButton(Component label, Function<T, Component> toText, List<T> values, T value,
                        OnValueChange<T> onChange) {
        super(label);
        this.toText = toText;
        this.values = values;
        this.value = value;
        this.onChange = onChange;
    }

    public static <T> Builder<T> builder(Function<T, Component> toText, T initial) {
        return new Builder<>(toText, initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return builder((Boolean on) -> Component.literal(on ? "ON" : "OFF"), initial).withValues(true, false);
    }

    @Override
    public Component getMessage() {
        return Component.literal(super.getMessage().getString() + ": " + toText.apply(value).getString());
    }

    /** Steps to the next value. */
    @Override
    public void onClick() {
        // Always steps forward here, whereas Minecraft's cycle button steps backward when Shift is
        // held.
        value = values.get((values.indexOf(value) + 1) % values.size());
        onChange.onValueChange(this, value);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> toText;
        private final T initial;
        private List<T> values = List.of();

        private Builder(Function<T, Component> toText, T initial) {
            this.toText = toText;
            this.initial = initial;
        }

        public Builder<T> withValues(List<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(List.of(values));
        }

        /**
         * The position and size are ignored here, unlike Minecraft's, which places and sizes the
         * button; only the label, callback, values and start value are kept.
         */
        public CycleButton<T> create(int x, int y, int width, int height, Component label, OnValueChange<T> onChange) {
            return new CycleButton<>(label, toText, values, initial, onChange);
        }
    }
}
