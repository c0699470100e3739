package com.solvalio.voicetranscribe.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Audio math and WAV framing. {@link #downsample48to16} turns 48 kHz mono 16-bit PCM
 * into 16 kHz by averaging each group of three samples, a crude low-pass.
 */
public final class Pcm {
    public static final int VOICECHAT_RATE = 48000;
    public static final int WHISPER_RATE = 16000;

    private Pcm() {
    }

    public static short[] downsample48to16(short[] in, int length) {
        int outLen = length / 3;
        short[] out = new short[outLen];
        for (int i = 0, j = 0; i < outLen; i++, j += 3) {
            out[i] = (short) ((in[j] + in[j + 1] + in[j + 2]) / 3);
        }
        return out;
    }

    /** PCM16 to normalized float. */
    public static float[] toFloat(short[] in) {
        float[] out = new float[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = in[i] / 32768f;
        }
        return out;
    }

    /** RMS of the buffer, on the 16-bit scale. */
    public static double rms(short[] in) {
        if (in.length == 0) {
            return 0;
        }
        double sum = 0;
        for (short s : in) {
            sum += (double) s * s;
        }
        return Math.sqrt(sum / in.length);
    }

    /** Wrap 16-bit mono PCM in a WAV header. */
    public static byte[] wav(short[] samples, int sampleRate) {
        int dataLen = samples.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + dataLen).put(ascii("WAVE"));
        b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        b.put(ascii("data")).putInt(dataLen);
        for (short s : samples) {
            b.putShort(s);
        }
        return b.array();
    }

    private static byte[] ascii(String chunkId) {
        return chunkId.getBytes(StandardCharsets.US_ASCII);
    }

    /** Growing 48 kHz sample buffer, one per active speaker. */
    public static final class Builder {
        private short[] data = new short[VOICECHAT_RATE]; // 1 s to start
        private int size;

        public void append(short[] frame) {
            if (size + frame.length > data.length) {
                short[] bigger = new short[Math.max(data.length * 2, size + frame.length)];
                System.arraycopy(data, 0, bigger, 0, size);
                data = bigger;
            }
            System.arraycopy(frame, 0, data, size, frame.length);
            size += frame.length;
        }

        public int size() {
            return size;
        }

        public short[] raw() {
            return data;
        }
    }
}
