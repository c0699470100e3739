// Stand-in for Mod Menu's ConfigScreenFactory (Mod Menu can't be had here).
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/** Makes a mod's config screen, given Mod Menu's screen to go back to. */
@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
