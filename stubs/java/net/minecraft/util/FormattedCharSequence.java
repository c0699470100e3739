// Stand-in for Minecraft's FormattedCharSequence (Minecraft can't be had here).
package net.minecraft.util;

/** Text laid out for drawing. */
public record FormattedCharSequence(String text) {
}
