// Stand-in for Minecraft's LocalPlayer (Minecraft can't be had here).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.Entity;

/** This client's player. */
public class LocalPlayer extends Entity {
    private final GameProfile profile;

    public LocalPlayer(GameProfile profile) {
        super(profile.id());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
