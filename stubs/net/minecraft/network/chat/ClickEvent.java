/*
 * Stand-in for the game's (Minecraft's) click events of chat text.
 */
package net.minecraft.network.chat;

public interface ClickEvent {
    record CopyToClipboard(String value) implements ClickEvent {
    }

    record RunCommand(String command) implements ClickEvent {
    }
}
