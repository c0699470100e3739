// Stand-in for Brigadier's Command (Brigadier comes with the game and can't be had here).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** What a command node runs. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
