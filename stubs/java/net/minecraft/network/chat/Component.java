// Stand-in for Minecraft's Component (Minecraft can't be had here).
package net.minecraft.network.chat;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

/** Chat and screen text. */
public interface Component {
    String getString();

    default FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence(getString());
    }

    static MutableComponent empty() {
        return new MutableComponent(() -> "");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text);
    }

    /** Resolved from the lang files when shown. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(() -> Language.getOrDefault(key));
    }
}
