// Stand-in for Minecraft's Screen (Minecraft can't be had here).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A screen: a title and widgets, built by {@link #init()}. */
public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by the game when the screen opens. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void rebuildWidgets() {
        widgets.clear();
        init();
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** Escape pressed. */
    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    public List<AbstractWidget> widgets() {
        return List.copyOf(widgets);
    }

    /** The lines the stand-in game prints: title, drawn text, then each widget. */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        out.add("[screen] " + title.getString());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        extractRenderState(graphics, 0, 0, 0);
        graphics.texts.forEach(t -> out.add("  \"" + t + "\""));
        widgets.forEach(w -> out.add("  " + w.describe()));
        return out;
    }
}
