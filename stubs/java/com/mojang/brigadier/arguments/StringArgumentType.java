// Stand-in for Brigadier's StringArgumentType (Brigadier comes with the game and can't be had here).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** A string argument: a single word or everything to the end of the line. */
public record StringArgumentType(boolean greedy) {
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
