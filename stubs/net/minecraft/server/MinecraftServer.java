/*
 * Stand-in for the game's (Minecraft's) server: only its player list.
 */
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    private final PlayerList playerList = new PlayerList();

    public PlayerList getPlayerList() {
        return this.playerList;
    }
}
