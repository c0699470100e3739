// Stand-in for Simple Voice Chat's ClientSoundEvent (the voice chat mod can't be had here).
package de.maxhenkel.voicechat.api.events;

/** A 20 ms frame of this client's own microphone, 48 kHz mono. */
public record ClientSoundEvent(short[] getRawAudio, boolean isWhispering) implements Event {
}
