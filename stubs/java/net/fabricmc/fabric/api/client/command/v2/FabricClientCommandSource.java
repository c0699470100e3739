// Stand-in for Fabric API's FabricClientCommandSource (Fabric can't be had here).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Who runs a client command: feedback goes to chat, errors show as errors. */
public class FabricClientCommandSource {
    private final Minecraft client;

    public FabricClientCommandSource(Minecraft client) {
        this.client = client;
    }

    public Minecraft getClient() {
        return client;
    }

    public void sendFeedback(Component message) {
        client.gui.hud.getChat().addClientSystemMessage(message);
    }

    public void sendError(Component message) {
        client.show("[error] " + message.getString());
    }
}
