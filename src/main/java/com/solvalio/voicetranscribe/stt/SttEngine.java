package com.solvalio.voicetranscribe.stt;

/**
 * A speech-to-text backend. {@link #transcribe} is always invoked from a single worker thread, so
 * implementations need not be thread safe.
 */
public interface SttEngine extends AutoCloseable {
    /** @param samples16k mono 16 kHz PCM. */
    String transcribe(short[] samples16k) throws Exception;

    /** Short human-readable description of the engine. */
    String describe();

    /**
     * No-op for engines that hold no native resources.
     */
    @Override
    default void close() {
    }
}
