// Stand-in for an OpenAI-compatible Whisper server (none can be had here): a program of its own that
// answers multipart uploads on /v1/audio/transcriptions and /inference with {"text": ...}, transcribing
// the uploaded file with Debian's pocketsphinx.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Usage: SpeechServer [port] (default 8000), on 127.0.0.1. */
public final class SpeechServer {
    private SpeechServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Speech server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts serving; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SpeechServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/v1/audio/transcriptions") && !path.equals("/inference")) {
            reply(exchange, 404, "error", "No such path: " + path);
            return;
        }
        // Only the file field is read, and model, language, response_format and any other fields
        // are ignored, so the reply is always this JSON form, unlike the OpenAI endpoint.
        byte[] wav = filePart(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        if (wav == null) {
            reply(exchange, 400, "error", "The upload has no file");
            return;
        }
        Path file = Files.createTempFile("speech", ".wav");
        try {
            Files.write(file, wav);
            reply(exchange, 200, "text", pocketsphinx(file));
        } catch (IOException | InterruptedException e) {
            reply(exchange, 500, "error", e.toString());
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /** The bytes of the multipart field named "file", or null. */
    private static byte[] filePart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        String delimiter = "--" + contentType.substring(at + 9).replace("\"", "");
        // Latin-1 maps each byte to one char, so string positions are byte positions.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf(delimiter, start + delimiter.length());
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) return null;
            if (text.substring(start, headersEnd).contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            }
            start = next;
        }
        return null;
    }

    private static String pocketsphinx(Path wav) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.toString(), "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("pocketsphinx failed (" + p.exitValue() + ")");
        return out.replaceAll("\\s+", " ").strip();
    }

    /**
     * Errors come back as an "error" key holding a plain string, where the OpenAI API puts an
     * object with a message under that key.
     */
    private static void reply(HttpExchange exchange, int status, String key, String value) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
