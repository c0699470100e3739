/*
 * Holds the client settings, stored as pretty-printed JSON in the Fabric config directory, read
 * with Gson by load() and written by save(). load, copy, set and save all run sanitize(), which
 * replaces null fields with defaults and clamps numbers into fixed ranges, so other code can rely
 * on non-null fields and bounded values. set() and flagNames() find fields by reflection over
 * public, non-static fields whose declared type is not List, so a new boolean, int, String or enum
 * field becomes settable by name without further code. toJson() and describe() expose the values
 * with a non-empty API key replaced by asterisks.
 */
package com.solvalio.voicetranscribe.config;

import com.solvalio.voicetranscribe.VoiceTranscribeClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/** Persisted client settings; public non-list fields can be read and set by name. */
public class VtConfig {
    /**
     * Disabling HTML escaping writes characters such as '<' or '=' in strings literally rather
     * than as unicode escapes, and pretty printing keeps the file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public boolean enabled = false;
    public boolean transcribeOthers = true;
    public boolean showInChat = true;
    public String chatPrefix = "[Voice]";
    public boolean transcribeNonPlayers = false;

    public List<String> mutedPlayers = new ArrayList<>(); // player UUIDs as strings

    public boolean showSubtitles = true;
    public int subtitleSeconds = 4; // line lifetime
    public int subtitleMaxLines = 3;
    public int subtitleScale = 100; // percent of default
    public boolean subtitleOffscreen = true;

    public enum OwnMicMode { OFF, VOICE_CHAT, HOLD_KEY }
    public OwnMicMode ownMicMode = OwnMicMode.OFF;
    public enum OwnMicSend { SEND, EDIT }
    public OwnMicSend ownMicSend = OwnMicSend.SEND;
    public String ownMicPrefix = "";

    public enum Engine { LOCAL, REMOTE }
    public Engine engine = Engine.LOCAL;
    public String localModelPath = "config/emma_voice_transcribe/models/ggml-base.en.bin";
    public int localThreads = 4;

    public String remoteUrl = "http://127.0.0.1:8000";
    public String remotePath = "/v1/audio/transcriptions";
    public String remoteModel = "";
    public String remoteApiKey = ""; // masked in toJson()
    public int remoteTimeoutSeconds = 30;

    public String language = ""; // blank becomes "auto" on sanitize
    public int silenceMs = 700;
    public int minUtteranceMs = 300;
    public int maxUtteranceSeconds = 20;
    /** RMS threshold on the 16-bit scale. */
    public int minRms = 120;

    public boolean botFeed = false;
    public String botFeedHost = "";
    public int botFeedPort = 25590;
    public boolean botFeedAcceptCommands = false;
    public boolean feedIncludeSelf = false;

    public boolean jsonlLog = false;

    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("emma_voice_transcribe.json");
    }

    public static VtConfig load() {
        Path f = file();
        if (Files.exists(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                VtConfig c = GSON.fromJson(r, VtConfig.class);
                // Gson returns null for an empty document, in which case control falls through to
                // the defaults branch below, which overwrites the file with defaults.
                if (c != null) {
                    c.sanitize();
                    return c;
                }
            } catch (Exception e) {
                VoiceTranscribeClient.LOGGER.warn("Couldn't read {}, using defaults", f, e);
                // Not saved: the user's file stays as it is, to be mended by hand.
                VtConfig c = new VtConfig();
                c.sanitize();
                return c;
            }
        }
        // A missing file is created at once with the default values, since save() writes it.
        VtConfig c = new VtConfig();
        c.save();
        return c;
    }

    public synchronized void save() {
        // Sanitizing before writing means the saved file never holds nulls or out-of-range
        // numbers.
        sanitize();
        try {
            Files.createDirectories(file().getParent());
            try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
                GSON.toJson(this, w);
            }
        } catch (IOException e) {
            VoiceTranscribeClient.LOGGER.error("Couldn't save {}", file(), e);
        }
    }

    /** Independent snapshot of the current values. */
    public VtConfig copy() {
        // Round-tripping through JSON builds new objects, including a separate mutedPlayers list,
        // so later changes to either instance do not reach the other.
        VtConfig c = GSON.fromJson(GSON.toJson(this), VtConfig.class);
        c.sanitize();
        return c;
    }

    public void sanitize() {
        if (mutedPlayers == null) {
            mutedPlayers = new ArrayList<>();
        }
        if (ownMicMode == null) {
            ownMicMode = OwnMicMode.OFF;
        }
        if (ownMicSend == null) {
            ownMicSend = OwnMicSend.SEND;
        }
        if (engine == null) {
            engine = Engine.LOCAL;
        }
        if (chatPrefix == null) {
            chatPrefix = "";
        }
        if (ownMicPrefix == null) {
            ownMicPrefix = "";
        }
        if (localModelPath == null) {
            localModelPath = "";
        }
        if (remoteUrl == null) {
            remoteUrl = "";
        }
        if (remotePath == null) {
            remotePath = "/v1/audio/transcriptions";
        }
        if (remoteModel == null) {
            remoteModel = "";
        }
        if (remoteApiKey == null) {
            remoteApiKey = "";
        }
        if (language == null || language.isBlank()) {
            language = "auto";
        }
        // A whitespace-only host such as "  " is normalized to the empty string.
        if (botFeedHost == null || botFeedHost.isBlank()) {
            botFeedHost = "";
        }
        // Each clamp pulls the value to the nearest bound, e.g. a silenceMs of 100 becomes 200 and
        // 9000 becomes 5000, while 700 stays 700.
        localThreads = clamp(localThreads, 1, 32);
        silenceMs = clamp(silenceMs, 200, 5000);
        minUtteranceMs = clamp(minUtteranceMs, 0, 5000);
        maxUtteranceSeconds = clamp(maxUtteranceSeconds, 2, 60);
        minRms = clamp(minRms, 0, 10000);
        botFeedPort = clamp(botFeedPort, 1, 65535);
        remoteTimeoutSeconds = clamp(remoteTimeoutSeconds, 2, 300);
        subtitleSeconds = clamp(subtitleSeconds, 1, 30);
        subtitleMaxLines = clamp(subtitleMaxLines, 1, 6);
        subtitleScale = clamp(subtitleScale, 50, 300);
    }

    private static int clamp(int v, int lo, int hi) {
        // With lo not greater than hi, a value already inside the range is returned unchanged.
        return Math.max(lo, Math.min(hi, v));
    }

    public boolean isMuted(UUID id) {
        // Matches the exact string from UUID.toString, which is lowercase, so an entry stored with
        // uppercase hex digits would not match.
        return mutedPlayers.contains(id.toString());
    }

    /** Names of the settable fields: public, non-static and not a list. */
    public static List<String> flagNames() {
        List<String> out = new ArrayList<>();
        for (Field f : VtConfig.class.getFields()) {
            // Only the declared type List is excluded; a field declared as another collection type
            // would still be listed.
            if (!Modifier.isStatic(f.getModifiers()) && f.getType() != List.class) {
                out.add(f.getName());
            }
        }
        return out;
    }

    /** Set a setting by field name. Returns null on success, an error message otherwise. */
    public synchronized String set(String key, String value) {
        try {
            Field f = VtConfig.class.getField(key);
            // Uses the same filter as flagNames, so set accepts exactly the names that flagNames
            // returns.
            if (Modifier.isStatic(f.getModifiers()) || f.getType() == List.class) {
                return "Unknown setting: " + key;
            }
            Class<?> t = f.getType();
            // Trimming means String settings never keep leading or trailing whitespace from the
            // input.
            String v = value.trim();
            if (t == boolean.class) {
                Boolean b = parseBool(v);
                if (b == null) {
                    return "Expected on/off for " + key;
                }
                f.setBoolean(this, b);
            } else if (t == int.class) {
                // Out-of-range numbers are accepted here and pulled into range by sanitize below,
                // e.g. silenceMs set to 50 is stored as 200 and still returns null for success.
                f.setInt(this, Integer.parseInt(v));
            } else if (t == String.class) {
                f.set(this, v);
            } else if (t.isEnum()) {
                Object match = null;
                // Comparison ignores case, so "hold_key" selects HOLD_KEY.
                for (Object c : t.getEnumConstants()) {
                    if (((Enum<?>) c).name().equalsIgnoreCase(v)) {
                        match = c;
                    }
                }
                if (match == null) {
                    return "Expected one of " + Arrays.toString(t.getEnumConstants()) + " for " + key;
                }
                f.set(this, match);
            } else {
                return "Can't set " + key;
            }
            // Sanitizing after every accepted change keeps the same invariants as a freshly loaded
            // config.
            sanitize();
            return null;
        } catch (NoSuchFieldException e) {
            return "Unknown setting: " + key;
        } catch (NumberFormatException e) {
            return "Expected a number for " + key;
        } catch (IllegalAccessException e) {
            return "Can't set " + key;
        }
    }

    public static Boolean parseBool(String v) {
        // Lowercasing with Locale.ROOT keeps words such as "DISABLED" matching regardless of the
        // default locale; any other word yields null so callers can report bad input.
        return switch (v.toLowerCase(Locale.ROOT)) {
            case "true", "on", "yes", "1", "enable", "enabled" -> Boolean.TRUE;
            case "false", "off", "no", "0", "disable", "disabled" -> Boolean.FALSE;
            default -> null;
        };
    }

    public synchronized JsonObject toJson() {
        // The masked key overwrites the serialized one; an empty key is left as "" so an unset key
        // still shows as unset.
        JsonObject o = GSON.toJsonTree(this).getAsJsonObject();
        if (!remoteApiKey.isEmpty()) {
            o.add("remoteApiKey", new JsonPrimitive("***"));
        }
        return o;
    }

    /** Key/value pairs of the settable fields, with the API key masked. */
    public synchronized Map<String, String> describe() {
        Map<String, String> out = new LinkedHashMap<>();
        JsonObject o = toJson();
        for (String k : flagNames()) {
            JsonElement e = o.get(k);
            // Primitives are shown with getAsString, so strings appear without quotes and enums by
            // name; a field missing from the tree, as Gson omits null fields by default, is shown
            // as an empty string.
            out.put(k, e == null ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString());
        }
        return out;
    }
}
