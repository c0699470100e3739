// Stand-in for Brigadier's Suggestions (Brigadier comes with the game and can't be had here).
package com.mojang.brigadier.suggestion;

import java.util.List;

/** A list of completions. */
public record Suggestions(List<String> getList) {
}
