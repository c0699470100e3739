// Stand-in for Minecraft's Options (Minecraft can't be had here).
package net.minecraft.client;

/** Game options, at their defaults. */
public class Options {
    /** By default text backgrounds keep the opacity they ask for. */
    public float getBackgroundOpacity(float fallback) {
        return fallback;
    }
}
