// Stand-in for Minecraft's PlayerInfo (Minecraft can't be had here).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** A player-list entry. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}
