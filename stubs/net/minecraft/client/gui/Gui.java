/*
 * Stand-in for the game's (Minecraft's) in-game overlay: only its chat.
 */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return this.chat;
    }
}
