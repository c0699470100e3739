// Stand-in for Brigadier's ArgumentBuilder (Brigadier comes with the game and can't be had here).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;

/** A node of the command tree; the builders are the tree itself. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> command() {
        return command;
    }

    public List<ArgumentBuilder<S, ?>> children() {
        return children;
    }

    /** The start of {@code rest} this node takes, or null when it doesn't match. */
    public abstract String consume(String rest);

    /** Keeps a parsed argument in the context. */
    public void store(String token, CommandContext<S> context) {
    }

    /** Completions this node offers for a partly typed word. */
    public abstract List<String> suggest(CommandContext<S> context, SuggestionsBuilder builder);

    static String word(String rest) {
        int space = rest.indexOf(' ');
        return space < 0 ? rest : rest.substring(0, space);
    }
}
