package com.solvalio.voicetranscribe.subtitle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

/**
 * Pure model of what subtitle text exists and how long it stays, with no Minecraft classes.
 * Lifetimes are in wall-clock time; there is no tick or frame counter in here.
 */
public final class SubtitleBoard {
    /** A longer line stays on screen this much longer per character... */
    public static final long MS_PER_CHAR = 60;
    /** ...but never beyond this. */
    public static final long MAX_EXTRA_MS = 10_000;
    /** How long a subtitle takes to fade out at its end. */
    public static final long FADE_MS = 1_000;
    /** Cap on tracked lines per speaker. */
    private static final int KEEP = 12;
    /**
     * The most lines of the newest sentence shown at once, even when that is more than the
     * {@code maxLines} passed to {@link #lines}.
     */
    public static final int MAX_NEWEST = 6;

    /** One displayed line of subtitle text. */
    public record Line(String text, boolean whisper, long shownAtMs, long expiresAtMs, long sentence) {
        /** Opacity at {@code nowMs}: 1.0 until the fade starts, falling to 0.0 at {@link #expiresAtMs()}. */
        public float alpha(long nowMs) {
            // Example: 250 ms left with FADE_MS 1000 gives alpha 0.25.
            long left = expiresAtMs - nowMs;
            if (left <= 0) {
                return 0f;
            }
            if (left >= FADE_MS) {
                return 1f;
            }
            return left / (float) FADE_MS;
        }
    }

    /** Where a caption appears. */
    public enum Placement {
        /** Pixel-wrapped above the speaker's head. */
        OVERHEAD,
        /** One line over the hotbar; for a speaker who is not in sight. */
        ACTION_BAR,
        /** Nowhere. */
        NONE
    }

    private final Map<UUID, Deque<Line>> bySpeaker = new HashMap<>();
    /**
     * One counter for all speakers, so every sentence id is unique across the board.
     */
    private long sentences;

    /**
     * Wall-clock life of a subtitle: a base in seconds plus time per character, the extra part
     * capped at {@link #MAX_EXTRA_MS}.
     */
    public static long durationMs(int baseSeconds, String text) {
        // Example: base 2 s and 50 characters give 2000 + 3000 = 5000 ms. At 200 characters the
        // extra 12000 is capped to 10000.
        long extra = Math.min(MAX_EXTRA_MS, MS_PER_CHAR * text.length());
        return baseSeconds * 1000L + extra;
    }

    /**
     * Where a caption goes. Disabled subtitles and the player's own voice keep it off screen; a
     * visible speaker gets it overhead; a hidden one gets one line of the action bar, but only when
     * {@code offscreen} is set.
     */
    public static Placement choose(boolean subtitles, boolean offscreen, boolean self, boolean speakerVisible) {
        // Own voice and disabled subtitles win over visibility.
        if (!subtitles || self) {
            return Placement.NONE;
        }
        if (speakerVisible) {
            return Placement.OVERHEAD;
        }
        return offscreen ? Placement.ACTION_BAR : Placement.NONE;
    }

    /**
     * Wraps caption text to a pixel width at whole words; a word wider than the line is broken.
     */
    public static List<String> wrap(String text, int maxWidth, ToIntFunction<String> width) {
        List<String> out = new ArrayList<>();
        // Tabs, newlines and repeated spaces collapse to single spaces, so a split on " " yields
        // no empty words.
        String clean = text.strip().replaceAll("\\s+", " ");
        if (clean.isEmpty()) {
            return out;
        }
        StringBuilder line = new StringBuilder();
        for (String word : clean.split(" ")) {
            // A single word can be wider than the line; break it, or it becomes one undrawable line.
            while (width.applyAsInt(word) > maxWidth && word.length() > 1) {
                int cut = fit(word, maxWidth, width);
                // The pending line is flushed first so the pieces appear after it, in order.
                if (!line.isEmpty()) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                out.add(word.substring(0, cut));
                word = word.substring(cut);
            }
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (width.applyAsInt(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (!line.isEmpty()) {
            out.add(line.toString());
        }
        return out;
    }

    /**
     * The longest prefix that fits, but at least one character, so each loop pass shortens the
     * word.
     */
    private static int fit(String word, int maxWidth, ToIntFunction<String> width) {
        int n = 1;
        while (n < word.length() && width.applyAsInt(word.substring(0, n + 1)) <= maxWidth) {
            n++;
        }
        return n;
    }

    /**
     * Adds one spoken sentence, already wrapped into lines. The {@code sentence} id is what
     * {@link #lines} reads back to keep a whole sentence's lines on screen together.
     */
    public void add(UUID speaker, List<String> lines, boolean whisper, long nowMs, long durationMs) {
        if (lines.isEmpty()) {
            return;
        }
        Deque<Line> q = bySpeaker.computeIfAbsent(speaker, k -> new ArrayDeque<>());
        // Every line of this call shares one id.
        long id = ++sentences;
        for (String s : lines) {
            q.addLast(new Line(s, whisper, nowMs, nowMs + durationMs, id));
            // The oldest lines go first. A sentence longer than KEEP keeps only its last KEEP
            // lines.
            while (q.size() > KEEP) {
                q.removeFirst();
            }
        }
    }

    /**
     * The lines to draw for {@code speaker}: the newest {@code maxLines}, or more when the newest
     * sentence alone has more lines (up to {@link #MAX_NEWEST}).
     */
    public List<Line> lines(UUID speaker, long nowMs, int maxLines) {
        Deque<Line> q = bySpeaker.get(speaker);
        if (q == null) {
            return List.of();
        }
        // Expiry also runs on read, and an emptied speaker is removed so has() turns false.
        q.removeIf(l -> l.expiresAtMs() <= nowMs);
        if (q.isEmpty()) {
            bySpeaker.remove(speaker);
            return List.of();
        }
        List<Line> all = new ArrayList<>(q);
        long newest = all.get(all.size() - 1).sentence();
        int newestCount = 0;
        for (Line l : all) {
            if (l.sentence() == newest) {
                newestCount++;
            }
        }
        // Example: maxLines 2 and a newest sentence of 4 lines shows 4. A newest sentence of 9
        // lines shows 6.
        int show = Math.max(maxLines, Math.min(newestCount, MAX_NEWEST));
        // Oldest first and newest last. Older sentences fill whatever room is left.
        return all.subList(Math.max(0, all.size() - show), all.size());
    }

    public boolean has(UUID speaker) {
        return bySpeaker.containsKey(speaker);
    }

    /** Drops expired lines and empty speakers. Called from the client tick, not the render. */
    public void prune(long nowMs) {
        // An explicit iterator lets empty speakers be removed during the loop.
        Iterator<Map.Entry<UUID, Deque<Line>>> it = bySpeaker.entrySet().iterator();
        while (it.hasNext()) {
            Deque<Line> q = it.next().getValue();
            q.removeIf(l -> l.expiresAtMs() <= nowMs);
            if (q.isEmpty()) {
                it.remove();
            }
        }
    }

    public void clear() {
        bySpeaker.clear();
    }

    public int speakers() {
        return bySpeaker.size();
    }
}
