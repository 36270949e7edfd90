/*
 * Stand-in for Brigadier, the game's command library: the command being run and its source.
 */
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return this.source;
    }
}
