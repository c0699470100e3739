/*
 * Tests the /vtt commands for status, on/off, mute/unmute and model handling against one game.
 * Before the game starts, an HTTP server on this machine is set up to serve model downloads. It
 * answers only the tiny.en file and returns 404 for any other path. Each test compares exact chat
 * lines and reads the saved config.
 */
package com.solvalio.voicetranscribe;

import static com.solvalio.voicetranscribe.TestGame.MC;
import static com.solvalio.voicetranscribe.TestGame.await;
import static com.solvalio.voicetranscribe.TestGame.config;
import static com.solvalio.voicetranscribe.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /vtt status, on/off, mute/unmute and model download/use. */
class CommandsTest {
    static final String MODELS = "config/emma_voice_transcribe/models/";

    @BeforeAll
    static void start() throws Exception {
        // A model server on this machine in place of Hugging Face: it has tiny.en only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // "ggml model bytes" is 16 characters, so the body is 16,000 bytes.
            byte[] model = "ggml model bytes".repeat(1000).getBytes();
            boolean known = x.getRequestURI().getPath().equals("/ggml-tiny.en.bin");
            // A length of -1 tells HttpServer that the 404 has no body.
            x.sendResponseHeaders(known ? 200 : 404, known ? model.length : -1);
            if (known) x.getResponseBody().write(model);
            x.close();
        });
        server.start();
        // The %s is filled with the model name, so tiny.en maps to /ggml-tiny.en.bin on this
        // server.
        System.setProperty("emma_voice_transcribe.modelUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/ggml-%s.bin");
        TestGame.start();
    }

    @Test
    void statusFollowsOnAndOff() throws Exception {
        assertEquals(List.of("[chat] Voice Transcribe on"), type("/vtt on"));
        assertTrue(config().contains("\"enabled\": true"));
        assertEquals("[chat] Voice Transcribe 1.0.0: ON", type("/vtt status").get(0));
        type("/vtt off");
        assertEquals("[chat] Voice Transcribe 1.0.0: OFF", type("/vtt").get(0));
    }

    @Test
    void muteTakesOnlineNamesAndSavesIds() throws Exception {
        // This is the offline-mode id: a name-based UUID made from the bytes of
        // "OfflinePlayer:Alex".
        String alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()).toString();
        type("join Alex");
        assertEquals(List.of("[suggestions] Alex"), type("complete /vtt mute A"));
        // The name matches the online player without regard to case, and the reply uses his proper
        // spelling.
        assertEquals(List.of("[chat] Not transcribing Alex"), type("/vtt mute alex"));
        // The config stores the player's id, not his name.
        assertTrue(config().contains(alex));
        assertEquals(List.of("[error] No player named Nobody is online"), type("/vtt mute Nobody"));
        assertEquals(List.of("[chat] Transcribing Alex again"), type("/vtt unmute Alex"));
        assertFalse(config().contains(alex));
    }

    @Test
    void modelDownloadThenUse() throws Exception {
        int from = MC.shown.size();
        type("/vtt model download tiny.en");
        await(from, "[chat] [Voice Transcribe] Model saved to ");
        // A model path was already set, so the download doesn't switch to it.
        await(from, "[chat] [Voice Transcribe] Switch to it with /vtt model use tiny.en");
        assertTrue(Files.size(TestGame.dir.resolve(MODELS + "ggml-tiny.en.bin")) > 0);
        // After the download, localModelPath still points at base.en, which is the earlier
        // setting.
        assertEquals(List.of("[chat] localModelPath = " + MODELS + "ggml-base.en.bin"),
                type("/vtt get").stream().filter(l -> l.contains("localModelPath")).toList());

        assertEquals(List.of("[chat] Using " + MODELS + "ggml-tiny.en.bin"), type("/vtt model use tiny.en", "wait 100"));
        assertTrue(config().contains("\"localModelPath\": \"" + MODELS + "ggml-tiny.en.bin\""));

        from = MC.shown.size();
        // base.en is not on disk, so using it starts a download, and the server answers it with
        // 404.
        type("/vtt model use base.en");
        await(from, "[chat] [Voice Transcribe] Model download failed: HTTP 404");
        // A failed download must leave no partial .part file behind.
        assertFalse(Files.exists(Path.of(TestGame.dir + "/" + MODELS + "ggml-base.en.bin.part")));
        from = MC.shown.size();
        type("/vtt model download nosuch");
        await(from, "[chat] [Voice Transcribe] Unknown model 'nosuch'.");
    }
}
