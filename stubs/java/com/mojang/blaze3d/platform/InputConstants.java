// Stand-in for Minecraft's InputConstants (Minecraft can't be had here).
package com.mojang.blaze3d.platform;

/** Input key codes. */
public final class InputConstants {
    /** No key bound. */
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }

    public enum Type { KEYSYM, MOUSE }

    public record Key(Type getType, int getValue) {
    }
}
