/*
 * Exposes the settings panel to Mod Menu through a factory that builds a SettingsScreen with Mod
 * Menu's screen as its parent.
 */
package com.solvalio.voicetranscribe.gui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Mod Menu's config button. */
public class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
