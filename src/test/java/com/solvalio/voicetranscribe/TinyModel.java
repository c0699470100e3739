/*
 * Builds a tiny Whisper model in ggml's binary layout inside one little-endian buffer and writes
 * only the filled part to a file. write() lays down the header, an 80 x 201 float table and the
 * token list, then tensor() and block() append each named tensor in turn, so the order of the
 * calls is the layout of the file. A fixed seed and a fresh instance per call make every write
 * produce the same bytes.
 */
package com.solvalio.voicetranscribe;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

/**
 * Writes a tiny ggml Whisper model with random weights: whisper.cpp loads it and turns audio into
 * made-up words, which is all the tests need of an engine. {@code main} writes one for trying by hand.
 */
public final class TinyModel {
    private static final int STATE = 16, VOCAB = 51865, TOKENS = 50257;

    /**
     * 8 << 20 is 8 MiB. The largest tensor, 16 x 51865 values at 2 bytes each, takes about 1.66
     * MB, and writing past the capacity throws BufferOverflowException.
     */
    private final ByteBuffer out = ByteBuffer.allocate(8 << 20).order(ByteOrder.LITTLE_ENDIAN);
    private final Random random = new Random(42);

    public static void main(String[] args) throws IOException {
        write(Path.of(args[0]));
    }

    public static Path write(Path file) throws IOException {
        TinyModel m = new TinyModel();
        m.out.putInt(0x67676d6c);
        for (int h : new int[]{VOCAB, 1500, STATE, 2, 1, 448, STATE, 2, 1, 80, 1}) m.out.putInt(h);
        m.out.putInt(80).putInt(201);
        for (int i = 0; i < 80 * 201; i++) m.out.putFloat(m.random.nextFloat() * 0.01f);
        m.out.putInt(TOKENS);
        for (int i = 0; i < TOKENS; i++) {
            // Token 220 must be a space: whisper.cpp looks it up and aborts without it.
            byte[] text = (i == 220 ? " " : " " + Integer.toString(i, 36)).getBytes(StandardCharsets.UTF_8);
            // Each token is its byte length followed by the UTF-8 bytes, with no terminator.
            m.out.putInt(text.length).put(text);
        }
        m.tensor("encoder.positional_embedding", false, STATE, 1500);
        m.tensor("encoder.conv1.weight", true, 3, 80, STATE);
        m.tensor("encoder.conv1.bias", false, 1, STATE);
        m.tensor("encoder.conv2.weight", true, 3, STATE, STATE);
        m.tensor("encoder.conv2.bias", false, 1, STATE);
        m.tensor("encoder.ln_post.weight", false, STATE);
        m.tensor("encoder.ln_post.bias", false, STATE);
        m.tensor("decoder.positional_embedding", false, STATE, 448);
        m.tensor("decoder.token_embedding.weight", true, STATE, VOCAB);
        m.tensor("decoder.ln.weight", false, STATE);
        m.tensor("decoder.ln.bias", false, STATE);
        m.block("encoder.blocks.0.", "attn");
        m.block("decoder.blocks.0.", "attn", "cross_attn");
        // Copies only up to position(), so the unused tail of the buffer never reaches the file.
        Files.write(file, Arrays.copyOf(m.out.array(), m.out.position()));
        return file;
    }

    /**
     * Writes one block's MLP with a hidden width of 64, then one attention set for each name
     * given. Key gets a weight but no bias tensor.
     */
    private void block(String prefix, String... attentions) {
        tensor(prefix + "mlp_ln.weight", false, STATE);
        tensor(prefix + "mlp_ln.bias", false, STATE);
        tensor(prefix + "mlp.0.weight", true, STATE, 64);
        tensor(prefix + "mlp.0.bias", false, 64);
        tensor(prefix + "mlp.2.weight", true, 64, STATE);
        tensor(prefix + "mlp.2.bias", false, STATE);
        for (String a : attentions) {
            tensor(prefix + a + "_ln.weight", false, STATE);
            tensor(prefix + a + "_ln.bias", false, STATE);
            tensor(prefix + a + ".query.weight", true, STATE, STATE);
            tensor(prefix + a + ".query.bias", false, STATE);
            tensor(prefix + a + ".key.weight", true, STATE, STATE);
            tensor(prefix + a + ".value.weight", true, STATE, STATE);
            tensor(prefix + a + ".value.bias", false, STATE);
            tensor(prefix + a + ".out.weight", true, STATE, STATE);
            tensor(prefix + a + ".out.bias", false, STATE);
        }
    }

    /** Layer norms get weight 1 and bias 0; everything else small random values. */
    private void tensor(String name, boolean f16, int... dims) {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        // The header is the dimension count, the name length and a type flag (1 for 16-bit, 0 for
        // 32-bit), then the dimensions. count is their product, so 3 x 80 x 16 gives 3840 values.
        out.putInt(dims.length).putInt(n.length).putInt(f16 ? 1 : 0);
        int count = 1;
        for (int d : dims) {
            out.putInt(d);
            count *= d;
        }
        out.put(n);
        // The "ln." test catches mlp_ln, attn_ln, cross_attn_ln and decoder.ln. encoder.ln_post
        // has no "ln." and needs its own check.
        boolean norm = name.contains("ln.") || name.contains("ln_post");
        for (int i = 0; i < count; i++) {
            // Values that are not norms fall in [-0.1, 0.1).
            float v = norm ? (name.endsWith("weight") ? 1f : 0f) : (random.nextFloat() - 0.5f) * 0.2f;
            if (f16) out.putShort(half(v));
            else out.putFloat(v);
        }
    }

    /** float to IEEE half for small normal values; tiny ones become 0. */
    private static short half(float f) {
        int bits = Float.floatToIntBits(f);
        int sign = bits >>> 16 & 0x8000;
        int exp = (bits >>> 23 & 0xFF) - 127 + 15;
        // Rebiases the exponent from 127 to 15 and keeps the top 10 mantissa bits without
        // rounding. For 1f, exponent 127 becomes 15, giving 0x3C00. Anything under 2^-14,
        // including 0, gives a signed zero.
        return (short) (exp <= 0 ? sign : sign | exp << 10 | bits >>> 13 & 0x3FF);
    }
}
