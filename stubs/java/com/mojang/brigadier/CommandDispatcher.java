// Stand-in for Brigadier's CommandDispatcher (Brigadier comes with the game and can't be had here).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;

/** Holds the literal/argument tree, parses a typed line through it and runs or completes it. */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs a command line (without the slash); an unknown or incomplete line throws. */
    public int execute(String input, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        String rest = input.strip();
        while (!rest.isEmpty()) {
            node = step(children, rest, context);
            if (node == null) {
                throw new IllegalArgumentException("Unknown or incomplete command: " + input);
            }
            rest = rest.substring(node.consume(rest).length()).stripLeading();
            children = node.children();
        }
        if (node == null || node.command() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.command().run(context);
    }

    /** The completions for the last, partly typed word of a line. */
    public List<String> suggest(String input, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> children = roots;
        String rest = input;
        for (int space; (space = rest.indexOf(' ')) >= 0; rest = rest.substring(space + 1)) {
            ArgumentBuilder<S, ?> node = step(children, rest.substring(0, space), context);
            if (node == null) {
                return List.of();
            }
            children = node.children();
        }
        List<String> out = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : children) {
            out.addAll(child.suggest(context, new SuggestionsBuilder(rest)));
        }
        return out;
    }

    // Literals win over arguments, as in the game.
    private ArgumentBuilder<S, ?> step(List<ArgumentBuilder<S, ?>> children, String rest, CommandContext<S> context) {
        ArgumentBuilder<S, ?> match = null;
        for (ArgumentBuilder<S, ?> child : children) {
            String token = child.consume(rest);
            if (token != null && (match == null || child instanceof LiteralArgumentBuilder)) {
                match = child;
            }
        }
        if (match != null) {
            match.store(match.consume(rest), context);
        }
        return match;
    }
}
