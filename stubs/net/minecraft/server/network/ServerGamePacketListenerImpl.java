/*
 * Stand-in for the game's (Minecraft's) server side of a player's connection.
 */
package net.minecraft.server.network;

import java.net.Socket;
import java.net.SocketAddress;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final Socket socket;

    public ServerGamePacketListenerImpl(ServerPlayer player, Socket socket) {
        this.player = player;
        this.socket = socket;
    }

    public Socket socket() {
        return this.socket;
    }

    /** The remote address, or null for the owner of a singleplayer world. */
    public SocketAddress getRemoteAddress() {
        return this.socket == null ? null : this.socket.getRemoteSocketAddress();
    }

    public void disconnect(Component reason) {
        System.out.println("[server] " + this.player.getGameProfile().getName() + " was kicked: " + reason.getString());
        Connection.closeQuietly(this.socket);
    }
}
