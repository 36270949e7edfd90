/*
 * Stand-in for the game's (Minecraft's) singleplayer server. Its owner plays in it with no network
 * address; once open to LAN it listens on 127.0.0.1, and each connection that sends a handshake
 * and a login start is a player until the connection ends.
 */
package net.minecraft.client.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class IntegratedServer extends MinecraftServer {
    private volatile ServerSocket lan;

    public IntegratedServer(GameProfile owner) {
        getPlayerList().getPlayers().add(new ServerPlayer(owner, null));
    }

    public boolean isPublished() {
        return this.lan != null;
    }

    public int getPort() {
        ServerSocket socket = this.lan;
        return socket == null ? -1 : socket.getLocalPort();
    }

    /** Opens the world to LAN on the port, or on a free one for 0. */
    public void publishServer(int port) throws IOException {
        if (this.lan != null) {
            return;
        }
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.lan = socket;
        System.out.println("[server] Local game hosted on port " + socket.getLocalPort());
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    Thread player = new Thread(() -> serve(connection), "Server connection");
                    player.setDaemon(true);
                    player.start();
                } catch (IOException ignored) {
                }
            }
        }, "Server listener");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        ServerPlayer player = null;
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            Connection.readPacket(input);
            DataInputStream login = Connection.readPacket(input);
            Connection.readVarInt(login);
            String name = Connection.readString(login);
            UUID id = new UUID(login.readLong(), login.readLong());
            player = new ServerPlayer(new GameProfile(id, name), socket);
            Connection.writeLogin(socket.getOutputStream(), name, id);
            getPlayerList().getPlayers().add(player);
            System.out.println("[server] " + name + " joined the game");
            while (input.read() >= 0) {
                // the stand-in plays nothing; the player stays until the connection ends
            }
        } catch (IOException ignored) {
        } finally {
            Connection.closeQuietly(socket);
            if (player != null && getPlayerList().getPlayers().remove(player)) {
                System.out.println("[server] " + player.getGameProfile().getName() + " left the game");
            }
        }
    }

    /** Stops the server: the LAN listener and every player connection close. */
    public void halt() {
        Connection.closeQuietly(this.lan);
        for (ServerPlayer player : getPlayerList().getPlayers()) {
            Connection.closeQuietly(player.connection.socket());
        }
    }
}
