/*
 * Stand-in for the game's (Minecraft's) command source: the client player who types a command.
 */
package net.minecraft.commands;

public class CommandSourceStack {
}
