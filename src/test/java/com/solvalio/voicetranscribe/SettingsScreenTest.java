/*
 * Tests the settings screen by scripted clicks, typing and escapes. The same editing screen opens
 * from the /vtt gui command, the settings key and the Mods list. The tests check that Done saves
 * the edited draft, that Cancel and Esc throw it away, and what bad number input does.
 */
package com.solvalio.voicetranscribe;

import static com.solvalio.voicetranscribe.TestGame.MC;
import static com.solvalio.voicetranscribe.TestGame.await;
import static com.solvalio.voicetranscribe.TestGame.config;
import static com.solvalio.voicetranscribe.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings screen from /vtt gui, the settings key and Mod Menu. */
class SettingsScreenTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @Test
    void editsAreSavedByDone() throws Exception {
        int from = MC.shown.size();
        type("/vtt gui");
        await(from, "[screen] Voice Transcribe");
        // The screen opens on the tab it was left on.
        type("click General", "click Voice Transcribe: OFF", "type Pause to end (ms)=900", "click Done");
        assertTrue(config().contains("\"enabled\": true"));
        assertTrue(config().contains("\"silenceMs\": 900"));
        assertEquals("[chat] Voice Transcribe 1.0.0: ON", type("/vtt").get(0));
        type("/vtt off");
    }

    @Test
    void cancelAndEscapeDropTheDraft() throws Exception {
        List<String> shown = type("key settings", "wait 200", "click General", "click Show in my chat: ON",
                "click Cancel");
        // The button shows OFF after the click, yet Cancel keeps the saved value on.
        assertTrue(shown.contains("  [Show in my chat: OFF]"), shown.toString());
        assertTrue(config().contains("\"showInChat\": true"));

        // Mod Menu's list is where its config screen goes back to.
        shown = type("mods", "click General", "click Show in my chat: ON", "esc");
        assertEquals("[screen] Mods", shown.get(shown.size() - 1));
        assertTrue(config().contains("\"showInChat\": true"));
        type("esc");
    }

    @Test
    void badNumberTurnsRedAndKeepsTheLastGoodValue() throws Exception {
        type("key settings", "wait 200", "click Subtitles");
        // An unparsable number turns the field red, and Done then keeps the last valid value, 3.
        assertEquals(List.of("  Lines per speaker = [x] (red)"), type("type Lines per speaker=x"));
        type("click Done");
        assertTrue(config().contains("\"subtitleMaxLines\": 3"));
    }

    @Test
    void engineSwitchShowsRemoteFields() throws Exception {
        type("key settings", "wait 200", "click Engine");
        // Switching to REMOTE swaps the local model field for the server fields, which start at
        // the default URL.
        List<String> shown = type("click Engine: LOCAL");
        assertTrue(shown.contains("  Server URL = [http://127.0.0.1:8000]"), shown.toString());
        assertTrue(shown.stream().noneMatch(l -> l.contains("Model file")));
        type("click Cancel");
    }
}
