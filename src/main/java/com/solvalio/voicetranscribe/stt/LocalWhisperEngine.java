/*
 * Runs speech recognition with a local Whisper model file through whisper-jni, turning 16 kHz PCM
 * samples into trimmed text. Loading is lazy: the native library is loaded once for all instances,
 * then each instance creates its own model context on its first transcribe call. Each call
 * converts the samples to floats, runs greedy decoding and joins the text of every segment.
 * Calling close frees the context, and a later transcribe call loads the model again.
 */
package com.solvalio.voicetranscribe.stt;

import com.solvalio.voicetranscribe.VoiceTranscribeClient;
import com.solvalio.voicetranscribe.audio.Pcm;

import io.github.givimad.whisperjni.WhisperContext;
import io.github.givimad.whisperjni.WhisperFullParams;
import io.github.givimad.whisperjni.WhisperJNI;
import io.github.givimad.whisperjni.WhisperSamplingStrategy;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs a ggml Whisper model in-process through whisper.cpp (via whisper-jni). The model is loaded
 * lazily on first use. A context is not reentrant, so the owning {@link Transcriber} only ever calls
 * this from its single worker thread.
 */
public final class LocalWhisperEngine implements SttEngine {
    /**
     * Shared by all instances and set under the class lock, so the native library is loaded only
     * once even though each instance loads its own model.
     */
    private static boolean libraryLoaded;

    private final Path model;
    private final int threads;
    private final String language;

    private WhisperJNI whisper;
    private WhisperContext ctx;

    public LocalWhisperEngine(Path model, int threads, String language) {
        this.model = model;
        this.threads = threads;
        this.language = language;
    }

    private void ensureLoaded() throws Exception {
        // A non-null ctx means the model is loaded; close() sets it back to null, so the next
        // transcribe loads the model again.
        if (ctx != null) {
            return;
        }
        // This check runs first, so a missing model file fails before the native library is loaded
        // or init is attempted.
        if (!Files.isRegularFile(model)) {
            throw new FileNotFoundException("Whisper model not found: " + model
                    + " (download one with /vtt model download base.en, or set localModelPath)");
        }
        synchronized (LocalWhisperEngine.class) {
            if (!libraryLoaded) {
                WhisperJNI.loadLibrary();
                libraryLoaded = true;
            }
        }
        whisper = new WhisperJNI();
        long t0 = System.currentTimeMillis();
        ctx = whisper.init(model);
        VoiceTranscribeClient.LOGGER.info("Loaded Whisper model {} in {} ms", model, System.currentTimeMillis() - t0);
    }

    @Override
    public String transcribe(short[] samples16k) throws Exception {
        ensureLoaded();
        WhisperFullParams params = new WhisperFullParams(WhisperSamplingStrategy.GREEDY);
        params.nThreads = threads;
        params.noTimestamps = true;
        params.printProgress = false;
        params.printRealtime = false;
        params.printSpecial = false;
        params.printTimestamps = false;
        params.suppressBlank = true;
        params.suppressNonSpeechTokens = true;
        params.singleSegment = false;
        params.noContext = true;
        if ("auto".equalsIgnoreCase(language)) {
            params.language = "auto";
            params.detectLanguage = false;
        } else {
            params.language = language;
        }

        float[] samples = Pcm.toFloat(samples16k);
        int rc = whisper.full(ctx, params, samples, samples.length);
        // Any nonzero return code counts as failure, and segments are read only after a zero
        // return.
        if (rc != 0) {
            throw new IllegalStateException("whisper_full failed (" + rc + ")");
        }
        StringBuilder sb = new StringBuilder();
        int n = whisper.fullNSegments(ctx);
        // Segment texts are joined with no separator and trimmed once at the end; with zero
        // segments the result is an empty string.
        for (int i = 0; i < n; i++) {
            sb.append(whisper.fullGetSegmentText(ctx, i));
        }
        return sb.toString().trim();
    }

    @Override
    public String describe() {
        return "local whisper.cpp, " + model.getFileName() + ", " + threads + " threads";
    }

    @Override
    public void close() {
        // The null check lets close be called more than once; whisper is always set whenever ctx
        // is non-null.
        if (ctx != null) {
            whisper.free(ctx);
            ctx = null;
        }
    }
}
