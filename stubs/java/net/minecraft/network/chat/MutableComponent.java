// Stand-in for Minecraft's MutableComponent (Minecraft can't be had here).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/** Text with a style and appended parts. */
public class MutableComponent implements Component {
    private final Supplier<String> contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(Supplier<String> contents) {
        this.contents = contents;
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    /**
     * Formats just join a set here; in Minecraft a colour format such as RED also sets the style's
     * colour.
     */
    public MutableComponent withStyle(ChatFormatting... formats) {
        style = style.withFormats(formats);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents.get());
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }
}
