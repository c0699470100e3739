// Stand-in for Simple Voice Chat's EventRegistration (the voice chat mod can't be had here).
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

/** Where a plugin registers its event handlers. */
public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> type, Consumer<T> handler);
}
