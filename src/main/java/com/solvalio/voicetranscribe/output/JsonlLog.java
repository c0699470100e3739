/*
 * Writes each transcript record as one UTF-8 JSON line in a per-day file under the game directory,
 * creating the folder as needed and logging, not throwing, when a write fails.
 */
package com.solvalio.voicetranscribe.output;

import com.solvalio.voicetranscribe.VoiceTranscribeClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;

import net.fabricmc.loader.api.FabricLoader;

/** Appends one JSON line per transcript to {@code <game dir>/voice_transcribe/transcripts-<date>.jsonl}. */
public final class JsonlLog {

    private JsonlLog() {}

    public static Path dir() {
        return FabricLoader.getInstance().getGameDir().resolve("voice_transcribe");
    }

    /**
     * Synchronized so appends from different threads cannot interleave their lines.
     */
    public static synchronized void append(TranscriptRecord r) {
        // The date is read on every call, so records after local midnight start a new file.
        Path f = dir().resolve("transcripts-" + LocalDate.now() + ".jsonl");
        try {
            Files.createDirectories(f.getParent());
            // CREATE with APPEND adds to the end of an existing file or makes a new one.
            Files.writeString(f, r.toJson() + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // The record is dropped and not retried.
            VoiceTranscribeClient.LOGGER.warn("Couldn't write {}", f, e);
        }
    }
}
