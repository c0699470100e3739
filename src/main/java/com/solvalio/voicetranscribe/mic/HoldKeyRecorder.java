package com.solvalio.voicetranscribe.mic;

import com.solvalio.voicetranscribe.VoiceTranscribeClient;
import com.solvalio.voicetranscribe.audio.Pcm;
import com.solvalio.voicetranscribe.audio.Utterance;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Records the local microphone while the hold key is down, then emits one utterance for
 * ASR.
 */
public final class HoldKeyRecorder {

    /** 16 kHz, 16-bit, mono, signed, little-endian PCM. */
    private static final AudioFormat FORMAT =
            new AudioFormat(Pcm.WHISPER_RATE, 16, 1, true, /* bigEndian */ false);

    private final Consumer<Utterance> sink;
    private volatile boolean recording;
    /** The current session's thread; an older one ends at its next frame. */
    private volatile Thread thread;

    public HoldKeyRecorder(Consumer<Utterance> sink) {
        this.sink = sink;
    }

    public boolean isRecording() {
        return recording;
    }

    public synchronized void start(UUID self, int maxSeconds) {
        if (recording) return;
        recording = true;
        Thread previous = thread;
        thread = new Thread(() -> record(self, maxSeconds, previous), "VoiceTranscribe-Mic");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends capture; the utterance is emitted from the recording thread once the line closes. */
    public synchronized void stop() {
        recording = false;
    }

    private void record(UUID self, int maxSeconds, Thread previous) {
        // A quick re-press may find the last session still in its frame read: the microphone is
        // opened only once that session has closed it.
        try {
            if (previous != null) previous.join();
        } catch (InterruptedException e) {
            return;
        }
        long start = System.currentTimeMillis();
        Pcm.Builder pcm = new Pcm.Builder();
        try (TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT)) {
            // 3200 bytes is 1600 samples at 2 bytes each, which is 100 ms at 16 kHz.
            line.open(FORMAT, 3200); // ~100 ms buffer
            line.start();

            // 1280 bytes is 640 samples, which is 40 ms at 16 kHz.
            byte[] buf = new byte[1280]; // 40 ms frames
            // Capture ends on stop(), when a newer session starts or when maxSeconds runs out. The
            // 1000L keeps the multiplication in long so large maxSeconds cannot overflow int.
            while (recording && thread == Thread.currentThread()
                    && System.currentTimeMillis() - start < maxSeconds * 1000L) {
                int n = line.read(buf, 0, buf.length);
                if (n <= 0) continue;
                short[] frame = new short[n / 2];
                ByteBuffer.wrap(buf, 0, n).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(frame);
                pcm.append(frame);
            }
            line.stop();
        } catch (Exception e) {
            VoiceTranscribeClient.LOGGER.warn("Microphone unavailable", e);
            VoiceTranscribeClient.notifyPlayer("Speak-to-type couldn't open the microphone: " + e.getMessage());
            // The flag stays set until stop(), which the key's release calls, so a held key does
            // not retry the microphone (and repeat this message) every tick.
            return;
        }
        // A newer session's flag is left alone.
        synchronized (this) {
            if (thread == Thread.currentThread()) recording = false;
        }

        short[] samples = new short[pcm.size()];
        System.arraycopy(pcm.raw(), 0, samples, 0, samples.length);
        // Sample count to milliseconds at 16 kHz. For example, 8000 samples gives 500 ms.
        long durationMs = samples.length * 1000L / Pcm.WHISPER_RATE;
        // Clips shorter than 250 ms (4000 samples) are dropped and never reach the sink.
        if (durationMs >= 250) {
            sink.accept(new Utterance(self, true, samples, start, durationMs,
                    null, false, "self"));
        }
    }
}
