// Stand-in for a microphone (this machine has no sound device): a javax.sound.sampled mixer offering one
// 16 kHz mono 16-bit capture line that plays the clip the launcher set, in real time, then silence.
// With no clip set it offers no line.
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/** Registered under META-INF/services, so Java Sound finds it like a sound card. */
public class FileMicrophone extends MixerProvider {
    private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    private static final DataLine.Info LINE = new DataLine.Info(TargetDataLine.class, FORMAT);
    private static final Mixer.Info MIXER = new Mixer.Info("Stand-in microphone", "stubs", "Plays a clip", "1") {
    };
    private static volatile byte[] clip;

    /** What the microphone hears next, 16 kHz mono; null unplugs it. */
    public static void play(short[] samples) {
        if (samples == null) {
            clip = null;
            return;
        }
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        clip = bytes.array();
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{MIXER};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != MIXER) throw new IllegalArgumentException("Not this provider's mixer: " + info);
        return new Device();
    }

    /** Line methods that neither the mixer nor the capture line needs. */
    private abstract static class PlainLine implements Line {
        @Override public void open() { }
        @Override public void close() { }
        /**
         * Always true, even before open or after close; a real Java Sound line reports false until
         * it is opened.
         */
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type type) { return false; }
        @Override public Control getControl(Control.Type type) { throw new IllegalArgumentException("No controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    private static final class Device extends PlainLine implements Mixer {
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public Mixer.Info getMixerInfo() { return MIXER; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo() { return clip == null ? new Line.Info[0] : new Line.Info[]{LINE}; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[]{LINE} : new Line.Info[0];
        }
        @Override public boolean isLineSupported(Line.Info info) { return clip != null && LINE.matches(info); }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? 1 : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        /**
         * Lines handed out by getLine are not tracked, so this stays empty, unlike a real mixer,
         * which lists its open lines.
         */
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }
        @Override public Line getLine(Line.Info info) throws LineUnavailableException {
            byte[] sound = clip;
            if (sound == null || !LINE.matches(info)) throw new LineUnavailableException("No microphone");
            return new Capture(sound);
        }
    }

    /** Hands out the clip no faster than a real microphone would record it. */
    private static final class Capture extends PlainLine implements TargetDataLine {
        private static final int BYTES_PER_SECOND = 32000;
        private final byte[] sound;
        private long startNanos;
        private long position;
        private boolean running;

        Capture(byte[] sound) {
            this.sound = sound;
        }

        /**
         * Only the format is checked; bufferSize is ignored and getBufferSize stays 3200, where a
         * real line sizes its buffer from the request.
         */
        @Override public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!format.matches(FORMAT)) throw new LineUnavailableException("Only " + FORMAT);
        }
        @Override public void open(AudioFormat format) throws LineUnavailableException { open(format, 3200); }

        @Override
        public int read(byte[] b, int off, int len) {
            // An odd length is cut down to whole two-byte frames here, where a real TargetDataLine
            // throws IllegalArgumentException for a partial frame.
            len -= len % 2;
            long due = startNanos + (position + len) * 1_000_000_000L / BYTES_PER_SECOND;
            try {
                for (long wait; (wait = due - System.nanoTime()) > 0; ) {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            for (int i = 0; i < len; i++) {
                b[off + i] = position + i < sound.length ? sound[(int) position + i] : 0;
            }
            position += len;
            return len;
        }

        @Override public void start() {
            if (!running) startNanos = System.nanoTime() - position * 1_000_000_000L / BYTES_PER_SECOND;
            running = true;
        }
        @Override public void stop() { running = false; }
        @Override public void close() { running = false; }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public void drain() { }
        @Override public void flush() { }
        @Override public Line.Info getLineInfo() { return LINE; }
        @Override public AudioFormat getFormat() { return FORMAT; }
        @Override public int getBufferSize() { return 3200; }
        /**
         * Always 0, though a real line reports how many bytes can be read without blocking.
         */
        @Override public int available() { return 0; }
        @Override public int getFramePosition() { return (int) (position / 2); }
        @Override public long getLongFramePosition() { return position / 2; }
        @Override public long getMicrosecondPosition() { return position * 1_000_000L / BYTES_PER_SECOND; }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }
}
