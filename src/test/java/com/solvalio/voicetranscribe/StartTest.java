/*
 * Tests a fresh start and the /vtt set command. A fresh start writes a config with the mod off,
 * and the status lines show the defaults. Each set command replies with either the new value or a
 * reason for refusing it.
 */
package com.solvalio.voicetranscribe;

import static com.solvalio.voicetranscribe.TestGame.config;
import static com.solvalio.voicetranscribe.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start and /vtt set: the launcher loads the mod, which makes its config and answers commands. */
class StartTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @Test
    void startCreatesConfigAndVttAnswersWithStatus() throws Exception {
        assertTrue(config().contains("\"enabled\": false"));
        List<String> shown = type("/vtt");
        assertEquals("[chat] Voice Transcribe 1.0.0: OFF", shown.get(0));
        // The fourth status line names the engine, which is local by default.
        assertTrue(shown.get(3).startsWith("[chat]   Engine: local whisper.cpp, "), shown.get(3));
        assertEquals("[chat]   Bot feed: off, log file: off", shown.get(4));
    }

    @Test
    void setSavesGoodValuesAndExplainsBadOnes() throws Exception {
        assertEquals(List.of("[chat] silenceMs = 900"), type("/vtt set silenceMs 900"));
        assertTrue(config().contains("\"silenceMs\": 900"));
        assertEquals(List.of("[error] Unknown setting: nosuch"), type("/vtt set nosuch 1"));
        // mutedPlayers is in the config but cannot be changed with set; only mute and unmute
        // change it.
        assertEquals(List.of("[error] Unknown setting: mutedPlayers"), type("/vtt set mutedPlayers x"));
        assertEquals(List.of("[error] Expected a number for minRms"), type("/vtt set minRms loud"));
        assertEquals(List.of("[error] Expected on/off for enabled"), type("/vtt set enabled maybe"));
        assertEquals(List.of("[error] Expected one of [LOCAL, REMOTE] for engine"), type("/vtt set engine cloud"));
        // Out-of-range numbers are clamped rather than refused.
        assertEquals(List.of("[chat] silenceMs = 5000"), type("/vtt set silenceMs 99999"));
        // Every word after the key becomes the value, spaces included.
        assertEquals(List.of("[chat] chatPrefix = [V] >"), type("/vtt set chatPrefix [V] >"));
        assertEquals(List.of("[suggestions] silenceMs"), type("complete /vtt set si"));
        assertEquals(List.of("[suggestions] on, off"), type("complete /vtt o"));
    }
}
