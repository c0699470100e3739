// Stand-in for Minecraft's Window (Minecraft can't be had here): a fixed 854x480 window at GUI scale 2.
package com.mojang.blaze3d.platform;

/** The game window's size in GUI pixels. */
public class Window {
    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
