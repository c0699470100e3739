// Stand-in for Minecraft's GUI holder (Minecraft can't be had here).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

/** The HUD and the open screen. */
public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /** Opens the chat box with text typed in. */
    public void openChatAndAddText(ChatComponent.ChatMethod method, String text) {
        Minecraft.getInstance().show("[chat box] " + text);
    }
}
