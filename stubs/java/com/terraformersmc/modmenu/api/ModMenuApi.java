// Stand-in for Mod Menu's API (Mod Menu can't be had here).
package com.terraformersmc.modmenu.api;

/** A mod's Mod Menu hook, loaded from the {@code modmenu} entrypoint. */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
