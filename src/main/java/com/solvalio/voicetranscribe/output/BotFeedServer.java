package com.solvalio.voicetranscribe.output;

import com.solvalio.voicetranscribe.VoiceTranscribeClient;
import com.solvalio.voicetranscribe.config.VtConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.URI;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * Local WebSocket server for bots. Pushes each {@link TranscriptRecord} as JSON to every
 * connected client and, when {@code botFeedAcceptCommands} is on, applies {@code set}
 * commands to the live config.
 *
 * <p>One server at a time ({@link #sync} owns the lifecycle). The protocol:
 * <pre>
 * hello      &lt;- {type,mod,version} on connect
 * transcript -> {type:"transcript", ...record.toJson()}
 * ping/pong  -> {type:"ping"} / {type:"pong"}
 * get_config -> {type:"config", config:{...}}
 * set        -> {type:"set_result", ok} OR {type:"set_result", ok:false, error}
 * </pre>
 */
public final class BotFeedServer extends WebSocketServer {

    /**
     * Read and replaced only under the class lock, including the reset in onError.
     */
    private static BotFeedServer running;
    private static String runningKey = "";

    private BotFeedServer(InetSocketAddress address) {
        super(address);
        // Lets a rebind to the same port succeed right after the previous server closed its
        // socket.
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Matches the bot feed to the config: start, rebind if the host or port changed, or stop. */
    public static synchronized void sync(VtConfig cfg) {
        boolean want = cfg.enabled && cfg.botFeed;
        String key = cfg.botFeedHost + ":" + cfg.botFeedPort;

        // A running server is torn down when the feed is off or the host:port key changed. The
        // block below then starts a fresh one in the same call.
        if (running != null && (!want || !key.equals(runningKey))) {
            try {
                // Waits up to 500 ms for connections to close. The interrupt flag is restored
                // rather than swallowed.
                running.stop(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            running = null;
            VoiceTranscribeClient.LOGGER.info("Bot feed stopped");
        }
        if (want && running == null) {
            running = new BotFeedServer(new InetSocketAddress(cfg.botFeedHost, cfg.botFeedPort));
            runningKey = key;
            running.start(); // binds asynchronously; onStart/onError report the outcome
        }
    }

    public static synchronized void publish(TranscriptRecord r) {
        // No-op while the feed is off. Otherwise every connected client gets the same JSON text.
        if (running != null) running.broadcast(r.toJson().toString());
    }

    /** Human-readable state of the bot feed. */
    public static synchronized String status() {
        return running == null ? "off"
                : "ws://" + runningKey + " (" + running.getConnections().size() + " connected)";
    }

    @Override
    public void onStart() {
        VoiceTranscribeClient.LOGGER.info("Bot feed listening on ws://{}", runningKey);
    }

    /** Bots connect without an Origin; browser pages may only connect from a loopback origin. */
    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(
            WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        // A request with no Origin header is accepted. Any Origin present must name a loopback
        // host, or the handshake is refused.
        if (request.hasFieldValue("Origin") && !isLoopbackOrigin(request.getFieldValue("Origin"))) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Origin not allowed");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    private static boolean isLoopbackOrigin(String origin) {
        try {
            // A malformed origin makes URI.create throw, and it is rejected below. An origin
            // without a host, such as "null", gives a null host. IPv6 hosts come back bracketed,
            // hence "[::1]".
            String host = URI.create(origin.trim()).getHost();
            return host != null && (host.equalsIgnoreCase("localhost")
                    || host.equals("127.0.0.1") || host.equals("[::1]"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "hello");
        hello.addProperty("mod", "emma_voice_transcribe");
        hello.addProperty("version", VoiceTranscribeClient.version());
        conn.send(hello.toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // Nothing to do.
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject reply = new JsonObject();
        try {
            // Non-JSON, non-object input, a missing key or value, or a non-string field all throw.
            // They are answered by the catch below, so each message gets exactly one reply.
            JsonObject in = JsonParser.parseString(message).getAsJsonObject();
            String type = in.has("type") ? in.get("type").getAsString() : "";
            switch (type) {
                case "ping" -> reply.addProperty("type", "pong");
                case "get_config" -> {
                    reply.addProperty("type", "config");
                    reply.add("config", VoiceTranscribeClient.config().toJson());
                }
                case "set" -> {
                    reply.addProperty("type", "set_result");
                    // The flag is read from the live config on every message, so toggling it
                    // applies without restarting the server.
                    if (!VoiceTranscribeClient.config().botFeedAcceptCommands) {
                        reply.addProperty("ok", false);
                        reply.addProperty("error", "botFeedAcceptCommands is off");
                    } else {
                        String key = in.get("key").getAsString();
                        String value = in.get("value").getAsString();
                        String err = VoiceTranscribeClient.setFlag(key, value);
                        reply.addProperty("ok", err == null);
                        if (err != null) reply.addProperty("error", err);
                    }
                }
                default -> {
                    reply.addProperty("type", "error");
                    reply.addProperty("error", "unknown type: " + type);
                }
            }
        } catch (Exception e) {
            reply.addProperty("type", "error");
            reply.addProperty("error", "bad message: " + e.getMessage());
        }
        conn.send(reply.toString());
    }

    /** conn == null means the bind itself failed (e.g. port taken). */
    @Override
    public void onError(WebSocket conn, Exception ex) {
        VoiceTranscribeClient.LOGGER.warn("Bot feed error: {}", ex.toString());
        if (conn == null) {
            VoiceTranscribeClient.notifyPlayer(
                    "Bot feed couldn't start on " + runningKey + ": " + ex.getMessage());
            // Only clears the slot if this instance is still current, so a failed old server
            // cannot discard a newer one.
            synchronized (BotFeedServer.class) {
                if (running == this) running = null;
            }
        }
    }
}
