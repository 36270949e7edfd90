/*
 * Stand-in for the game's (Minecraft's) pause menu, with none of its own buttons.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }
}
