package com.solvalio.voicetranscribe.stt;

import com.solvalio.voicetranscribe.VoiceTranscribeClient;
import com.solvalio.voicetranscribe.audio.Pcm;
import com.solvalio.voicetranscribe.audio.Utterance;
import com.solvalio.voicetranscribe.config.VtConfig;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Owns the speech recognizer and a single worker thread. Engines need not be thread safe or
 * reentrant, so one thread serializes all recognition. Once the backlog is full, new audio is
 * dropped rather than queued.
 */
public final class Transcriber {
    /** Backlog cap. Beyond this, new clips are dropped rather than transcribed late. */
    private static final int MAX_QUEUE = 12;

    private final BiConsumer<Utterance, String> onText;
    /**
     * One thread serializes every engine call. It is a daemon so it never holds the JVM open, and
     * it runs below normal priority to yield to the game.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VoiceTranscribe-STT");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Counts clips that were submitted and haven't finished yet, including the one running now.
     */
    private final AtomicInteger queued = new AtomicInteger();

    private SttEngine engine;
    private String engineKey = "";
    private volatile String lastError = "";
    private long lastErrorShownMs;

    public Transcriber(BiConsumer<Utterance, String> onText) {
        this.onText = onText;
    }

    /** Queue a clip for recognition. */
    public void submit(Utterance u) {
        // With 12 clips pending, the 13th is dropped.
        if (queued.get() >= MAX_QUEUE) {
            // Logged at debug only; the player is not told.
            VoiceTranscribeClient.LOGGER.debug("STT queue full, dropping a {} ms clip", u.durationMs());
            return;
        }
        // Counted before execute. The finally block releases the slot even when run throws.
        queued.incrementAndGet();
        worker.execute(() -> {
            try {
                run(u);
            } finally {
                queued.decrementAndGet();
            }
        });
    }

    private void run(Utterance u) {
        VtConfig cfg = VoiceTranscribeClient.config();
        // Quiet clips return before the engine is looked up, so silence never triggers a model
        // load.
        if (Pcm.rms(u.samples16k()) < cfg.minRms) {
            return;
        }
        try {
            // Resolved per clip, so a config change takes effect at the next clip.
            SttEngine e = engineFor(cfg);
            long t0 = System.currentTimeMillis();
            String text = TextFilter.clean(e.transcribe(u.samples16k()), u.durationMs());
            VoiceTranscribeClient.LOGGER.debug("STT {} ms audio -> {} ms: {}", u.durationMs(),
                    System.currentTimeMillis() - t0, text);
            // A success clears the error that status() reports.
            lastError = "";
            if (!text.isEmpty()) {
                onText.accept(u, text);
            }
        } catch (Throwable t) {
            // Catches Throwable so Errors from the engine are reported here as well. Some
            // throwables carry no message, hence the toString fallback.
            lastError = t.getMessage() == null ? t.toString() : t.getMessage();
            VoiceTranscribeClient.LOGGER.warn("Speech recognition failed: {}", lastError);
            // No spam: surface it once a minute at most.
            long now = System.currentTimeMillis();
            // lastErrorShownMs starts at 0, so the first failure always reaches the player. It is
            // touched only on the worker thread.
            if (now - lastErrorShownMs > 60_000) {
                lastErrorShownMs = now;
                VoiceTranscribeClient.notifyPlayer("Speech recognition failed: " + lastError);
            }
        }
    }

    private SttEngine engineFor(VtConfig cfg) {
        // The key holds every value passed to the engine constructors, so a change to any of them
        // rebuilds the engine.
        String key = cfg.engine == VtConfig.Engine.LOCAL
                ? "L|" + cfg.localModelPath + "|" + cfg.localThreads + "|" + cfg.language
                : "R|" + cfg.remoteUrl + "|" + cfg.remotePath + "|" + cfg.remoteModel + "|"
                        + cfg.remoteApiKey + "|" + cfg.language + "|" + cfg.remoteTimeoutSeconds;
        if (engine == null || !key.equals(engineKey)) {
            if (engine != null) {
                // The old engine is closed first, which frees a loaded native model before another
                // is created.
                engine.close();
            }
            engine = cfg.engine == VtConfig.Engine.LOCAL
                    ? new LocalWhisperEngine(resolve(cfg.localModelPath), cfg.localThreads, cfg.language)
                    : new RemoteWhisperEngine(cfg.remoteUrl, cfg.remotePath, cfg.remoteModel,
                            cfg.remoteApiKey, cfg.language, cfg.remoteTimeoutSeconds);
            engineKey = key;
        }
        return engine;
    }

    /** A model path relative to the game folder, or absolute. */
    public static Path resolve(String path) {
        Path p = Path.of(path);
        // Relative paths resolve against the game folder and are normalized.
        return p.isAbsolute() ? p : FabricLoader.getInstance().getGameDir().resolve(p).normalize();
    }

    public String status() {
        VtConfig cfg = VoiceTranscribeClient.config();
        String desc = cfg.engine == VtConfig.Engine.LOCAL
                ? "local whisper.cpp, " + resolve(cfg.localModelPath)
                : "remote " + cfg.remoteUrl + cfg.remotePath;
        // Called from another thread. lastError is volatile and queued is atomic, so both read
        // current values.
        return desc + ", " + queued.get() + " waiting"
                + (lastError.isEmpty() ? "" : ", last error: " + lastError);
    }

    public void shutdown() {
        // Interrupts the running clip, and clips still waiting never run. The engine is closed once
        // the worker has let go of it, which frees a loaded native model.
        worker.shutdownNow();
        try {
            if (worker.awaitTermination(5, TimeUnit.SECONDS) && engine != null) engine.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
