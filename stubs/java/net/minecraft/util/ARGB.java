// Stand-in for Minecraft's ARGB (Minecraft can't be had here).
package net.minecraft.util;

/** Packed colour helpers. */
public final class ARGB {
    private ARGB() {
    }

    public static int color(int alpha, int rgb) {
        return alpha << 24 | rgb & 0xFFFFFF;
    }
}
