// Stand-in for Minecraft's Style (Minecraft can't be had here).
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;

/** A text colour and formats. */
public record Style(TextColor color, Set<ChatFormatting> formats) {
    public static final Style EMPTY = new Style(null, Set.of());

    public Style withColor(TextColor color) {
        return new Style(color, formats);
    }

    Style withFormats(ChatFormatting... more) {
        Set<ChatFormatting> all = EnumSet.noneOf(ChatFormatting.class);
        all.addAll(formats);
        all.addAll(List.of(more));
        return new Style(color, all);
    }
}
