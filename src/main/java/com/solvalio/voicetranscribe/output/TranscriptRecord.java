package com.solvalio.voicetranscribe.output;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The single record that flows to every output.
 * {@code range} is "hearing radius" semantics only — never measured distance.
 */
public record TranscriptRecord(
        String source,
        UUID uuid,
        String name,
        String text,
        long tsMs,
        long durationMs,
        String channel,
        @Nullable Float range,    // HEARING radius, not measured distance
        boolean whispering,
        @Nullable UUID receiverUuid,
        @Nullable String receiverName) {

    /** Wire shape for the bot feed and the JSONL log. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("type", "transcript");
        // Deterministic per utterance and receiver.
        o.addProperty("utterance_id", UUID.nameUUIDFromBytes(
                (uuid + ":" + tsMs + ":" + durationMs + ":" + receiverUuid)
                        .getBytes(StandardCharsets.UTF_8)).toString());
        // Taken at each call, so two toJson calls on one record can differ here.
        o.addProperty("received_ms", System.currentTimeMillis()); // transport time, unlike ts_ms
        o.addProperty("range_semantics", "hearing radius; not measured speaker distance");
        o.addProperty("source", source);
        o.addProperty("uuid", uuid.toString());
        o.addProperty("name", name);
        o.addProperty("text", text);
        // ISO-8601 in UTC, for example 1970-01-01T00:00:01Z for tsMs 1000.
        o.addProperty("ts", Instant.ofEpochMilli(tsMs).toString());
        o.addProperty("ts_ms", tsMs);
        o.addProperty("duration_ms", durationMs);
        o.addProperty("channel", channel);
        // The key is omitted when range is null rather than written as 0.
        if (range != null) o.addProperty("range", range);
        o.addProperty("whispering", whispering);
        if (receiverUuid != null) {
            JsonObject r = new JsonObject();
            r.addProperty("uuid", receiverUuid.toString());
            r.addProperty("name", receiverName);
            o.add("receiver", r);
        }
        return o;
    }
}
