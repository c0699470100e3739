// Stand-in for Minecraft's ClientPacketListener (Minecraft can't be had here).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/** The connection to the server: the player list and chat sending. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    public void addPlayer(PlayerInfo info) {
        players.put(info.getProfile().id(), info);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public PlayerInfo getPlayerInfoIgnoreCase(String name) {
        return players.values().stream()
                .filter(p -> p.getProfile().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public void sendChat(String message) {
        Minecraft.getInstance().show("[sent] " + message);
    }
}
