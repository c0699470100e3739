// Stand-in for Brigadier's RequiredArgumentBuilder (Brigadier comes with the game and can't be had here).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;

/** A named string argument: one word, or the rest of the line. */
public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
    private final String name;
    private final StringArgumentType type;
    private SuggestionProvider<S> suggestions;

    public RequiredArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    public RequiredArgumentBuilder<S> suggests(SuggestionProvider<S> provider) {
        this.suggestions = provider;
        return this;
    }

    @Override
    protected RequiredArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public String consume(String rest) {
        // A word here is everything up to the next space, while Brigadier's word() stops at any
        // character other than letters, digits and _ - . +.
        return type.greedy() ? rest : word(rest);
    }

    @Override
    public void store(String token, CommandContext<S> context) {
        context.put(name, token);
    }

    @Override
    public List<String> suggest(CommandContext<S> context, SuggestionsBuilder builder) {
        return suggestions == null ? List.of() : suggestions.getSuggestions(context, builder).join().getList();
    }
}
