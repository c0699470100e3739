// Stand-in for Minecraft's ChatFormatting (Minecraft can't be had here).
package net.minecraft;

/** Text colours and styles. */
public enum ChatFormatting {
    DARK_AQUA, GRAY, WHITE, ITALIC
}
