// Stand-in for Minecraft's EntityAttachment (Minecraft can't be had here).
package net.minecraft.world.entity;

/** Named points on an entity. */
public enum EntityAttachment {
    NAME_TAG
}
