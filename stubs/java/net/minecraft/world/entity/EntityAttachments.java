// Stand-in for Minecraft's EntityAttachments (Minecraft can't be had here).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Where an entity's attachment points are. */
public record EntityAttachments(Vec3 nameTag) {
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        return attachment == EntityAttachment.NAME_TAG && index == 0 ? nameTag : null;
    }
}
