/*
 * Turns a clip of 16 kHz samples into one HTTP POST and returns the recognised text. The
 * constructor fixes the endpoint, the credentials, the language and one timeout. transcribe builds
 * a multipart body by calling part once per field, sends the request, rejects any status outside
 * 200 to 299, and parses the reply as JSON. describe reports the endpoint for status output.
 */
package com.solvalio.voicetranscribe.stt;

import com.solvalio.voicetranscribe.audio.Pcm;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/**
 * Sends each clip to an OpenAI-compatible transcription server (faster-whisper-server, speaches,
 * LocalAI, whisper.cpp's server) as a multipart WAV upload and reads the {@code text} of its JSON
 * answer.
 */
public final class RemoteWhisperEngine implements SttEngine {
    /**
     * The base URL and path joined with nothing between them, so a path such as "/inference" must
     * start with a slash.
     */
    private final URI uri;
    private final String model;
    private final String apiKey;
    private final String language;
    /**
     * One timeout is used both for opening the connection and for the whole request.
     */
    private final Duration timeout;
    private final HttpClient http;

    /**
     * model, apiKey and language must not be null, because transcribe calls isBlank or
     * equalsIgnoreCase on them.
     */
    public RemoteWhisperEngine(String url, String path, String model, String apiKey, String language,
                               int timeoutSeconds) {
        this.uri = URI.create(url + path);
        this.model = model;
        this.apiKey = apiKey;
        this.language = language;
        this.timeout = Duration.ofSeconds(timeoutSeconds);
        this.http = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    @Override
    public String transcribe(short[] samples16k) throws Exception {
        // A random boundary for each request keeps the separator from matching bytes inside the
        // WAV data.
        String boundary = "vtt-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The audio goes first as a file part, built from the samples at the rate Pcm.WHISPER_RATE
        // names.
        part(body, boundary, "file", "clip.wav", Pcm.wav(samples16k, Pcm.WHISPER_RATE));
        // Blank model and "auto" language are left out, so the server uses its own defaults.
        if (!model.isBlank()) {
            part(body, boundary, "model", null, model.getBytes(StandardCharsets.UTF_8));
        }
        if (!"auto".equalsIgnoreCase(language)) {
            part(body, boundary, "language", null, language.getBytes(StandardCharsets.UTF_8));
        }
        part(body, boundary, "response_format", null, "json".getBytes(StandardCharsets.UTF_8));
        // The closing delimiter is the boundary followed by two dashes; without it the body does
        // not end as a complete form.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        if (!apiKey.isBlank()) {
            request.header("Authorization", "Bearer " + apiKey);
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Integer division groups the status by its first digit: 200 and 204 give 2 and pass,
        // while 404 gives 4 and 503 gives 5 and fail.
        if (response.statusCode() / 100 != 2) {
            // Only the first 200 characters of the reply go into the error, so a long HTML error
            // page cannot flood chat or status.
            String start = response.body().length() > 200 ? response.body().substring(0, 200) : response.body();
            throw new IOException("Server answered HTTP " + response.statusCode() + ": " + start.strip());
        }
        // Gson returns null for a missing member, so a JSON reply without "text" throws here and
        // does not return.
        return JsonParser.parseString(response.body()).getAsJsonObject().get("text").getAsString();
    }

    /** One form field; with a file name it is sent as a WAV file. */
    private static void part(ByteArrayOutputStream out, String boundary, String name, String fileName, byte[] data)
            throws IOException {
        // A plain field has a header made only of its Content-Disposition line. A file part also
        // carries filename and a Content-Type of audio/wav. The blank line that follows separates
        // the headers from the data.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "\r\n" : "; filename=\"" + fileName + "\"\r\nContent-Type: audio/wav\r\n")
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(data);
        // The CRLF after the data comes before the next boundary line, which always begins with
        // "--".
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String describe() {
        return "remote server " + uri;
    }
}
