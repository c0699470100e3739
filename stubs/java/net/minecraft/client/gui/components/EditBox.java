// Stand-in for Minecraft's EditBox (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A one-line text field. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component label) {
        super(label);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /** Replaces the text, cut to the length limit, and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /** Focuses the field. */
    @Override
    public void onClick() {
    }

    @Override
    public String describe() {
        boolean red = (textColor >> 16 & 0xFF) > 0xC0 && (textColor >> 8 & 0xFF) < 0x80;
        return getMessage().getString() + " = [" + value + "]" + (red ? " (red)" : "");
    }
}
