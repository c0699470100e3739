// Stand-in for Simple Voice Chat's Event (the voice chat mod can't be had here).
package de.maxhenkel.voicechat.api.events;

/** A voice chat event. */
public interface Event {
}
