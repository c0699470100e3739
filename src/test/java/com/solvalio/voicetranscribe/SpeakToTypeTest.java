/*
 * Tests speak-to-type, where your own speech is sent as chat or put in the chat box. Input comes
 * either from the voice chat microphone (48 kHz clips) or from holding the key (16 kHz clips).
 * Each test first chooses the mode and the send behaviour through /vtt set, then checks the
 * [sent], [chat box] and [action bar] lines.
 */
package com.solvalio.voicetranscribe;

import static com.solvalio.voicetranscribe.TestGame.MC;
import static com.solvalio.voicetranscribe.TestGame.await;
import static com.solvalio.voicetranscribe.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Your own speech typed into chat, from the voice chat microphone or the hold key. */
class SpeakToTypeTest {
    static String clip48;
    static String clip16;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
        clip48 = TestGame.clip(48000);
        clip16 = TestGame.clip(16000);
        type("/vtt on", "/vtt set localModelPath " + TestGame.model());
    }

    @Test
    void voiceChatMicrophoneIsSentAsChat() throws Exception {
        int from = MC.shown.size();
        type("/vtt set ownMicMode voice_chat", "mic " + clip48);
        assertTrue(await(from, "[sent] ").length() > "[sent] ".length());
        // Your own speech goes only to chat as a message; it never shows as a subtitle or on the
        // action bar.
        assertTrue(MC.shown.subList(from, MC.shown.size()).stream()
                .noneMatch(l -> l.startsWith("[chat] [Voice]") || l.startsWith("[action bar]")));
    }

    @Test
    void holdKeyRecordsUntilReleaseAndIsSent() throws Exception {
        int from = MC.shown.size();
        type("/vtt set ownMicMode hold_key", "hold " + clip16, "wait 200");
        await(from, "[action bar] Listening...");
        // The recording lasts until release, and only then is the text sent.
        type("wait 1500", "release");
        await(from, "[sent] ");
    }

    @Test
    void editModeFillsChatBoxWithPrefixWithinTheLimit() throws Exception {
        int from = MC.shown.size();
        type("/vtt set ownMicMode voice_chat", "/vtt set ownMicSend edit", "/vtt set ownMicPrefix [v]",
                "mic " + clip48);
        String line = await(from, "[chat box] [v] ");
        // The random model talks at length, so the 256-character cap applies.
        assertEquals("[chat box] ".length() + 256, line.length());
        type("/vtt set ownMicSend send");
    }

    @Test
    void holdKeyDoesNotRecordWhileAScreenIsOpen() throws Exception {
        type("/vtt set ownMicMode hold_key", "/vtt gui", "wait 300");
        int from = MC.shown.size();
        // With the settings screen open, the key press must not start recording.
        type("hold " + clip16, "wait 500", "release");
        assertTrue(MC.shown.subList(from, MC.shown.size()).stream().noneMatch(l -> l.startsWith("[action bar]")));
        type("esc");
    }

    @Test
    void holdKeyWithoutMicrophoneSaysSo() throws Exception {
        int from = MC.shown.size();
        // A hold with no clip has no microphone to open.
        type("/vtt set ownMicMode hold_key", "hold", "wait 500", "release", "wait 100");
        await(from, "[chat] [Voice Transcribe] Speak-to-type couldn't open the microphone: ");
        // One try per press, not one per tick.
        assertEquals(1, MC.shown.subList(from, MC.shown.size()).stream().filter(l -> l.contains("microphone")).count());
    }
}
