/*
 * Stand-in for Brigadier, the game's command library: one word of a command, with the words that
 * may follow it and what it runs when it is the last.
 */
package com.mojang.brigadier.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final Map<String, LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> argument) {
        this.children.put(argument.getLiteral(), argument);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public String getLiteral() {
        return this.literal;
    }

    public Command<S> getCommand() {
        return this.command;
    }

    public Map<String, LiteralArgumentBuilder<S>> getChildren() {
        return this.children;
    }
}
