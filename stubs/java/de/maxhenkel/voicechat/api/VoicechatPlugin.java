// Stand-in for Simple Voice Chat's VoicechatPlugin (the voice chat mod can't be had here).
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

/** A voice chat plugin, loaded from the {@code voicechat} entrypoint. */
public interface VoicechatPlugin {
    String getPluginId();

    default void initialize(VoicechatApi api) {
    }

    default void registerEvents(EventRegistration registration) {
    }
}
