package com.solvalio.voicetranscribe.audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a stream of per-speaker frames into discrete utterances: append to a
 * speaker's buffer while frames keep coming, finalize after {@code silenceMs} of
 * quiet or at {@code maxUtteranceMs} (a continuous speaker must still produce text).
 * Gaps are judged purely on frame arrival times, never on frame content.
 */
public final class UtteranceCollector {
    private static final class Pending {
        final Pcm.Builder pcm = new Pcm.Builder();
        final long startMs;
        long lastMs;
        Float distance;
        boolean whispering;
        String channel;

        Pending(long now) {
            startMs = now;
            lastMs = now;
        }
    }

    private final Map<UUID, Pending> pending = new HashMap<>();
    private final Consumer<Utterance> sink;
    private volatile int silenceMs = 700;
    private volatile int minUtteranceMs = 300;
    private volatile int maxUtteranceMs = 20_000;

    public UtteranceCollector(Consumer<Utterance> sink) {
        this.sink = sink;
    }

    /** Apply live config. */
    public void configure(int silenceMs, int minUtteranceMs, int maxUtteranceSeconds) {
        this.silenceMs = silenceMs;
        this.minUtteranceMs = minUtteranceMs;
        this.maxUtteranceMs = maxUtteranceSeconds * 1000;
    }

    /**
     * One 48 kHz frame for a speaker. An empty frame finalizes whatever is pending
     * for them immediately. {@code channel} is the voice chat channel, or "self"
     * for the own-mic capture.
     */
    public void frame(UUID speaker, short[] frame48k, @Nullable Float distance, boolean whispering, String channel,
            long now) {
        Utterance done = null;
        synchronized (this) {
            if (frame48k.length == 0) {
                done = finish(speaker, pending.remove(speaker));
            } else {
                Pending p = pending.get(speaker);
                if (p != null && now - p.lastMs > silenceMs) {
                    done = finish(speaker, pending.remove(speaker));
                    p = null;
                }
                if (p == null) {
                    p = new Pending(now);
                    pending.put(speaker, p);
                }
                p.pcm.append(frame48k);
                p.lastMs = now;
                p.distance = distance;
                p.whispering |= whispering;
                p.channel = channel;
                if (now - p.startMs >= maxUtteranceMs) {
                    Utterance cut = finish(speaker, pending.remove(speaker));
                    if (done == null) {
                        done = cut;
                    } else {
                        emit(cut); // a finished utterance this frame plus an overlong one
                    }
                }
            }
        }
        emit(done);
    }

    /** Finalize pending speakers whose last frame is older than silenceMs. */
    public void tick(long now) {
        List<Utterance> done = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<UUID, Pending>> it = pending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Pending> e = it.next();
                if (now - e.getValue().lastMs > silenceMs) {
                    it.remove();
                    Utterance u = finish(e.getKey(), e.getValue());
                    if (u != null) {
                        done.add(u);
                    }
                }
            }
        }
        done.forEach(this::emit);
    }

    public synchronized void clear() {
        pending.clear();
    }

    private void emit(@Nullable Utterance u) {
        if (u != null) {
            sink.accept(u);
        }
    }

    private @Nullable Utterance finish(UUID speaker, @Nullable Pending p) {
        if (p == null || p.pcm.size() == 0) {
            return null;
        }
        long durationMs = p.pcm.size() * 1000L / Pcm.VOICECHAT_RATE;
        if (durationMs < minUtteranceMs) {
            return null;
        }
        short[] s16 = Pcm.downsample48to16(p.pcm.raw(), p.pcm.size());
        boolean isSelf = "self".equals(p.channel);
        return new Utterance(speaker, isSelf, s16, p.startMs, durationMs, p.distance, p.whispering, p.channel);
    }
}
