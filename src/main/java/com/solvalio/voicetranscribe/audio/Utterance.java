package com.solvalio.voicetranscribe.audio;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One finished utterance ready for transcription: 16 kHz mono PCM plus the voice
 * context it was captured in. {@code channel} is the voice chat channel, or "self"
 * for the own-mic capture; {@code whispering} is true when any of its frames was
 * marked as whispering.
 */
public record Utterance(UUID speaker, boolean self, short[] samples16k, long startMs, long durationMs,
                        @Nullable Float distance, boolean whispering, String channel) {

    /** Speaker distance from the listener, or null when unknown. */
    public @Nullable Float distance() {
        return distance;
    }
}
