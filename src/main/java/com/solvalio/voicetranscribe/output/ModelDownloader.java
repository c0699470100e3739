package com.solvalio.voicetranscribe.output;

import com.solvalio.voicetranscribe.VoiceTranscribeClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

/**
 * Downloads ggml models from the whisper.cpp repository on Hugging Face into a models
 * directory. Only one download runs at a time; progress is reported as chat-sized lines,
 * and the finished path comes back via the completion callback.
 */
public final class ModelDownloader {

    /** Model names that may be downloaded. */
    public static final List<String> MODELS = List.of(
            "tiny.en", "tiny", "base.en", "base", "small.en", "small",
            "medium.en", "medium", "large-v3-turbo-q5_0", "large-v3-turbo");

    /** The system property {@code emma_voice_transcribe.modelUrl} can point downloads at a mirror. */
    private static final String BASE = System.getProperty("emma_voice_transcribe.modelUrl",
            "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-%s.bin");

    /**
     * Cleared in the finally block, so it is reset after both success and failure.
     */
    private static volatile boolean busy;

    private ModelDownloader() {}

    /** Where a model of the given name lives on disk. */
    public static Path target(Path modelsDir, String name) {
        return modelsDir.resolve("ggml-" + name + ".bin");
    }

    /**
     * Starts a background download. {@code report} sees chat-sized progress lines;
     * {@code done} gets the saved path on success and is not called on failure.
     *
     * @return {@code false} when a download is already running or the name is unknown
     */
    public static boolean download(String name, Path modelsDir,
                                   Consumer<String> report, Consumer<Path> done) {
        // Only listed names are allowed into the URL and the file name.
        if (!MODELS.contains(name)) {
            report.accept("Unknown model '" + name + "'. Choose one of " + String.join(", ", MODELS));
            return false;
        }
        if (busy) {
            report.accept("A model download is already running.");
            return false;
        }
        busy = true;
        Thread t = new Thread(() -> {
            Path out = target(modelsDir, name);
            // Bytes go to a ".part" sibling first, so the real model path only ever appears once
            // the download is complete.
            Path part = out.resolveSibling(out.getFileName() + ".part");
            try {
                Files.createDirectories(modelsDir);
                HttpClient http = HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.ALWAYS)
                        .connectTimeout(Duration.ofSeconds(15)).build();
                HttpResponse<InputStream> resp = http.send(
                        HttpRequest.newBuilder(URI.create(String.format(BASE, name))).build(),
                        HttpResponse.BodyHandlers.ofInputStream());
                // Checked after redirects are followed, so this is the final response's status.
                if (resp.statusCode() != 200) {
                    resp.body().close(); // releases the connection
                    throw new IllegalStateException("HTTP " + resp.statusCode());
                }
                // The value is -1 when the header is absent; the size and percentages are then not
                // reported.
                long total = resp.headers().firstValueAsLong("content-length").orElse(-1L);
                report.accept("Downloading ggml-" + name + ".bin"
                        + (total > 0 ? " (" + (total / (1024 * 1024)) + " MB)" : "") + "...");
                long got = 0;
                int lastPct = 0;
                try (InputStream in = resp.body(); OutputStream os = Files.newOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                        got += n;
                        if (total > 0) {
                            int pct = (int) (got * 100 / total);
                            // Reports at most one line per 25% step, rounded down. For example, a
                            // jump from 0 to 53 prints 50%, and the next line comes at 75% or
                            // more.
                            if (pct >= lastPct + 25) {
                                lastPct = pct - pct % 25;
                                report.accept("  " + lastPct + "%");
                            }
                        }
                    }
                }
                // Overwrites any existing model of the same name.
                Files.move(part, out, StandardCopyOption.REPLACE_EXISTING);
                report.accept("Model saved to " + out);
                // Called only after the move, so the path handed over is the final file.
                done.accept(out);
            } catch (Exception e) {
                VoiceTranscribeClient.LOGGER.warn("Model download failed", e);
                report.accept("Model download failed: " + e.getMessage());
                try {
                    Files.deleteIfExists(part); // don't leave a partial file behind
                } catch (Exception ignored) {
                }
            } finally {
                busy = false;
            }
        }, "VoiceTranscribe-Download");
        t.setDaemon(true);
        t.start();
        return true;
    }
}
