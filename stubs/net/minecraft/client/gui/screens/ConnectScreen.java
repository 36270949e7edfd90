/*
 * Stand-in for the game's (Minecraft's) connecting screen: it joins the server.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public class ConnectScreen {
    private ConnectScreen() {
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay, Object transferState) {
        minecraft.connect(address, data);
    }
}
