// Stand-in for Simple Voice Chat's ClientReceiveSoundEvent (the voice chat mod can't be had here).
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

/** A decoded 20 ms frame of someone else's voice, 48 kHz mono. */
public interface ClientReceiveSoundEvent extends Event {
    short[] getRawAudio();

    /** Proximity voice from an entity; the distance is how far it carries. */
    record EntitySound(UUID getEntityId, short[] getRawAudio, float getDistance, boolean isWhispering)
            implements ClientReceiveSoundEvent {
    }

    /** Voice without a position, such as a group. */
    record StaticSound(UUID getId, short[] getRawAudio) implements ClientReceiveSoundEvent {
    }

    /** Voice from a place rather than an entity. */
    record LocationalSound(UUID getId, short[] getRawAudio, float getDistance) implements ClientReceiveSoundEvent {
    }
}
