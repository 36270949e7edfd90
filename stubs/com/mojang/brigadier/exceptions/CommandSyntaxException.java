/*
 * Stand-in for Brigadier, the game's command library: an unknown or incomplete command.
 */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
