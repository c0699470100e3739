// Stand-in for Minecraft's Entity (Minecraft can't be had here): a visible, standing, player-sized entity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Something in the world. */
public class Entity {
    private final UUID uuid;

    public Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isInvisible() {
        return false;
    }

    public boolean isDiscrete() {
        return false;
    }

    public float getBbHeight() {
        return 1.8f;
    }

    public float getYRot(float partialTick) {
        return 0;
    }

    public EntityAttachments getAttachments() {
        return new EntityAttachments(new Vec3(0, getBbHeight(), 0));
    }
}
