/*
 * Tests the WebSocket bot feed against one running game. Before any test, the game is given a free
 * port and has the feed and the JSONL log turned on. Each test connects its own Bot, which queues
 * every incoming message as a JSON object. The static port is shared: the final test moves the
 * feed to a new port and then quits the game. For that reason it carries the highest order, while
 * the other tests keep the default order and run first.
 */
package com.solvalio.voicetranscribe;

import static com.solvalio.voicetranscribe.TestGame.MC;
import static com.solvalio.voicetranscribe.TestGame.await;
import static com.solvalio.voicetranscribe.TestGame.config;
import static com.solvalio.voicetranscribe.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The WebSocket feed, the transcript log, and quitting. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BotFeedTest {
    static int port;

    /** A bot: collects what the feed sends. */
    static final class Bot extends WebSocketClient {
        final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

        Bot(int port, Map<String, String> headers) throws InterruptedException {
            super(URI.create("ws://127.0.0.1:" + port), headers);
            // The constructor waits at most 5 seconds. If the server refuses the handshake, the
            // Bot still exists but isOpen reports false, which the Origin checks rely on.
            connectBlocking(5, TimeUnit.SECONDS);
        }

        JsonObject next() throws InterruptedException {
            JsonObject m = received.poll(30, TimeUnit.SECONDS);
            assertTrue(m != null, "nothing received");
            return m;
        }

        /**
         * This assumes the answer is the very next message on the socket. Any other message queued
         * in between would be taken as the reply.
         */
        JsonObject ask(String message) throws InterruptedException {
            send(message);
            return next();
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        /**
         * Every message must be a JSON object; anything else would throw on the client thread and
         * never reach the queue.
         */
        @Override public void onMessage(String message) { received.add(JsonParser.parseString(message).getAsJsonObject()); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. Closing the socket releases it for the feed
        // to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * This reports whether anything accepts a TCP connection on the port. It is used to check that
     * the feed has stopped listening.
     */
    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
        port = freePort();
        type("join Alex", "/vtt set localModelPath " + TestGame.model(), "/vtt set botFeedHost 127.0.0.1",
                "/vtt set botFeedPort " + port, "/vtt set botFeed on", "/vtt set jsonlLog on", "/vtt on", "wait 500");
    }

    @Test
    void transcriptReachesBotAndLog() throws Exception {
        Bot bot = new Bot(port, Map.of());
        JsonObject hello = bot.next();
        assertEquals("hello", hello.get("type").getAsString());
        assertEquals("emma_voice_transcribe", hello.get("mod").getAsString());
        assertEquals("1.0.0", hello.get("version").getAsString());
        // The fifth status line is the bot feed line, and it shows the address and the number of
        // connected clients.
        assertTrue(type("/vtt status").get(4).contains("ws://127.0.0.1:" + port + " (1 connected)"));

        type("voice Alex " + TestGame.clip(48000));
        JsonObject transcript = bot.next();
        assertEquals("transcript", transcript.get("type").getAsString());
        assertEquals("Alex", transcript.get("name").getAsString());
        // The log file is named after the current date, for example transcripts-2024-05-01.jsonl
        // would hold one JSON object per line.
        Path file = TestGame.dir.resolve("voice_transcribe/transcripts-" + LocalDate.now() + ".jsonl");
        // The log is written just after the feed sends.
        for (int i = 0; i < 100 && !Files.exists(file); i++) Thread.sleep(50);
        String log = Files.readString(file);
        JsonObject logged = JsonParser.parseString(log.strip()).getAsJsonObject();
        // The same utterance_id in both places shows that the feed message and the log line come
        // from one transcription.
        assertEquals(transcript.get("utterance_id"), logged.get("utterance_id"));
        assertEquals(transcript.get("text"), logged.get("text"));
        bot.closeBlocking();
    }

    @Test
    void botRequestsAreAnswered() throws Exception {
        // A non-blank key is set so that get_config can be checked for masking the value as "***".
        type("/vtt set remoteApiKey secret");
        Bot bot = new Bot(port, Map.of());
        bot.next();
        assertEquals("pong", bot.ask("{\"type\":\"ping\"}").get("type").getAsString());
        JsonObject config = bot.ask("{\"type\":\"get_config\"}").getAsJsonObject("config");
        assertEquals("***", config.get("remoteApiKey").getAsString());

        // Setting changes from a bot are refused until botFeedAcceptCommands is turned on from the
        // game.
        JsonObject refused = bot.ask("{\"type\":\"set\",\"key\":\"chatPrefix\",\"value\":\"[Bot]\"}");
        assertEquals("botFeedAcceptCommands is off", refused.get("error").getAsString());
        type("/vtt set botFeedAcceptCommands on");
        assertTrue(bot.ask("{\"type\":\"set\",\"key\":\"chatPrefix\",\"value\":\"[Bot]\"}").get("ok").getAsBoolean());
        assertTrue(config().contains("\"chatPrefix\": \"[Bot]\""));
        assertEquals("Unknown setting: nope",
                bot.ask("{\"type\":\"set\",\"key\":\"nope\",\"value\":\"1\"}").get("error").getAsString());

        assertTrue(bot.ask("not json").get("error").getAsString().startsWith("bad message: "));
        assertEquals("unknown type: dance", bot.ask("{\"type\":\"dance\"}").get("error").getAsString());
        bot.closeBlocking();

        // A handshake whose Origin is a foreign web page is refused, while a localhost Origin on
        // any port is accepted.
        assertFalse(new Bot(port, Map.of("Origin", "https://example.com")).isOpen());
        assertTrue(new Bot(port, Map.of("Origin", "http://localhost:3000")).isOpen());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void portChangeRebindsAndQuitStopsTheFeed() throws Exception {
        int old = port;
        port = freePort();
        // The pause gives the feed time to close the old port and bind the new one.
        type("/vtt set botFeedPort " + port, "wait 1000");
        assertFalse(listening(old));
        assertTrue(new Bot(port, Map.of()).isOpen());

        // The count of lines shown so far marks where await starts looking, so older lines cannot
        // satisfy it.
        int from = MC.shown.size();
        type("quit");
        await(from, "[game] stopped");
        assertFalse(listening(port));
        // Quitting stops the listener but leaves botFeed saved as on.
        assertTrue(config().contains("\"botFeed\": true"));
    }
}
