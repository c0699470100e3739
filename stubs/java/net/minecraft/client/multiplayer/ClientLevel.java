// Stand-in for Minecraft's ClientLevel (Minecraft can't be had here).
package net.minecraft.client.multiplayer;

/** The world the player is in. */
public class ClientLevel {
}
