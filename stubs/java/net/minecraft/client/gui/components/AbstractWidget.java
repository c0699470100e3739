// Stand-in for Minecraft's AbstractWidget (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget on a screen. */
public abstract class AbstractWidget {
    public boolean active = true;
    private final Component message;
    private Tooltip tooltip;

    protected AbstractWidget(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** A left click on the widget. */
    public abstract void onClick();

    /** The line the stand-in game prints for this widget. */
    public String describe() {
        return "[" + getMessage().getString() + "]" + (active ? "" : " (inactive)");
    }
}
