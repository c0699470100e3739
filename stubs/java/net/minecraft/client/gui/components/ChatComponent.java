// Stand-in for Minecraft's chat window (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The chat window. */
public class ChatComponent {
    public void addClientSystemMessage(Component message) {
        Minecraft.getInstance().show("[chat] " + message.getString());
    }

    /** What the chat box sends when the text is entered. */
    public enum ChatMethod { MESSAGE }
}
