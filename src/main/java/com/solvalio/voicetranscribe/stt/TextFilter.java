package com.solvalio.voicetranscribe.stt;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Cleans raw engine output of what a Whisper-family model emits for non-speech: bracketed,
 * parenthesised or starred annotations, and short stock phrases ("you", "thanks for watching")
 * that it tends to produce for near-silent clips.
 */
public final class TextFilter {
    /**
     * Each alternative matches one non-nested [..], (..) or *..* span. An unclosed bracket or star
     * is left as it is.
     */
    private static final Pattern TAG = Pattern.compile("\\[[^\\]]*\\]|\\([^)]*\\)|\\*[^*]*\\*");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]");

    /** Phrases a speech model emits for non-speech audio; alone, for a short clip, they are noise. */
    private static final Set<String> NOISE = Set.of(
            "you", "thank you", "thanks", "thank you very much", "thanks for watching",
            "thank you for watching", "bye", "okay", "oh", "uh", "um", "hmm", "so",
            "please subscribe", "subtitles by the amara.org community");

    private TextFilter() {
    }

    /**
     * Removes bracketed/parenthesised/starred annotations wherever they appear and returns an empty
     * string if no letter or digit is left. A phrase from the noise list is blanked only for a clip
     * shorter than 2.5 seconds.
     */
    public static String clean(String raw, long durationMs) {
        if (raw == null) {
            return "";
        }
        // Replaced with a space so the words on either side don't join. "Hi [music] there" becomes
        // "Hi there".
        String t = TAG.matcher(raw).replaceAll(" ").replaceAll("\\s+", " ").trim();
        if (!WORD.matcher(t).find()) {
            return "";
        }
        // Used only for the lookup. It keeps letters, digits, spaces, dots and apostrophes, then
        // drops trailing dots, so "Thank you!" and "Thank you..." both become "thank you".
        String bare = t.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N} .']", "")
                .replaceAll("[.]+$", "").trim();
        // The phrase must match the whole clip. Example: "you" in a 2000 ms clip is dropped, but
        // kept in a 3000 ms clip.
        if (durationMs < 2500 && NOISE.contains(bare)) {
            return "";
        }
        // Returns the tag-stripped text with its original case and punctuation, not the lookup
        // form.
        return t;
    }
}
