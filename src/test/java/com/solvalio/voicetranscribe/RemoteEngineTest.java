/*
 * Tests the remote engine two ways. The first goes end to end: real speech is spoken by espeak-ng,
 * resampled with sox, and sent through the game to a speech server. The second calls
 * RemoteWhisperEngine directly against a small HttpServer, which records the Authorization header
 * and the raw body of each request. Those recordings are used to check the form fields, the WAV
 * header and the error text.
 */
package com.solvalio.voicetranscribe;

import static com.solvalio.voicetranscribe.TestGame.MC;
import static com.solvalio.voicetranscribe.TestGame.await;
import static com.solvalio.voicetranscribe.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.voicetranscribe.stt.RemoteWhisperEngine;
import com.sun.net.httpserver.HttpServer;
import standin.SpeechServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Clips transcribed by an OpenAI-compatible server. */
class RemoteEngineTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @Test
    void speechFromAPlayerIsTranscribedByTheServer() throws Exception {
        HttpServer server = SpeechServer.start(0);
        String speech = TestGame.dir.resolve("speech.wav").toString();
        String speech48 = TestGame.dir.resolve("speech48.wav").toString();
        // espeak-ng writes the phrase as a WAV file, and an exit code of 0 shows it worked.
        assertEquals(0, new ProcessBuilder("espeak-ng", "-w", speech, "hello there my friend").start().waitFor());
        // sox converts the file to 48 kHz, mono, 16-bit, which is the form the voice command
        // takes.
        assertEquals(0, new ProcessBuilder("sox", speech, "-r", "48000", "-c", "1", "-b", "16", speech48).start().waitFor());
        int from = MC.shown.size();
        type("join Alex", "/vtt on", "/vtt set engine remote",
                "/vtt set remoteUrl http://127.0.0.1:" + server.getAddress().getPort(), "voice Alex " + speech48);
        assertFalse(await(from, "[chat] [Voice] Alex: ").substring("[chat] [Voice] Alex: ".length()).isBlank());

        from = MC.shown.size();
        // A wrong path gives 404, which must appear both in chat and in status.
        type("/vtt set remotePath /nope", "voice Alex " + speech48);
        await(from, "[chat] [Voice Transcribe] Speech recognition failed: Server answered HTTP 404: ");
        assertTrue(type("/vtt status").get(3).contains("last error: Server answered HTTP 404"));
        server.stop(0);
    }

    @Test
    void requestCarriesTheSettingsAndAWav() throws Exception {
        Map<String, String> seen = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            seen.put("auth", x.getRequestHeaders().getFirst("Authorization"));
            // ISO-8859-1 maps each byte to one character, so the binary WAV survives intact and
            // character offsets equal byte offsets.
            seen.put("body", new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // The path /bad gives a 503 with a plain-text body, and every other path gives JSON
            // with the text "hi there".
            byte[] reply = (x.getRequestURI().getPath().equals("/bad") ? "overloaded" : "{\"text\":\"hi there\"}").getBytes();
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/bad") ? 503 : 200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();

        assertEquals("hi there", new RemoteWhisperEngine(url, "/inference", "whisper-1", "sk-1", "de", 5)
                .transcribe(new short[1600]));
        String body = seen.get("body");
        assertEquals("Bearer sk-1", seen.get("auth"));
        assertTrue(body.contains("name=\"model\"\r\n\r\nwhisper-1\r\n"), body);
        assertTrue(body.contains("name=\"language\"\r\n\r\nde\r\n"));
        assertTrue(body.contains("name=\"response_format\"\r\n\r\njson\r\n"));
        // "Content-Type: audio/wav\r\n\r\n" is 27 characters, so this skips to the first byte of
        // the file.
        String wav = body.substring(body.indexOf("Content-Type: audio/wav\r\n\r\n") + 27);
        // A canonical 44-byte WAV header has "RIFF" at 0, "WAVEfmt " at 8 and "data" at 36.
        assertTrue(wav.startsWith("RIFF") && wav.startsWith("WAVEfmt ", 8) && wav.startsWith("data", 36), wav);

        // A blank model, a blank key and the language "auto" must leave out the model field, the
        // language field and the header.
        new RemoteWhisperEngine(url, "/inference", "", "", "auto", 5).transcribe(new short[1600]);
        assertNull(seen.get("auth"));
        assertFalse(seen.get("body").contains("name=\"model\"") || seen.get("body").contains("name=\"language\""));

        Exception e = assertThrows(Exception.class,
                () -> new RemoteWhisperEngine(url, "/bad", "", "", "auto", 5).transcribe(new short[1600]));
        // The error message carries the status and the stripped reply body.
        assertEquals("Server answered HTTP 503: overloaded", e.getMessage());
        server.stop(0);
    }
}
