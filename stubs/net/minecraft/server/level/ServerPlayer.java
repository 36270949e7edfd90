/*
 * Stand-in for the game's (Minecraft's) player on the server.
 */
package net.minecraft.server.level;

import java.net.Socket;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;
    private final GameProfile profile;

    /** A player with no socket is the owner of a singleplayer world. */
    public ServerPlayer(GameProfile profile, Socket socket) {
        this.profile = profile;
        this.connection = new ServerGamePacketListenerImpl(this, socket);
    }

    public UUID getUUID() {
        return this.profile.getId();
    }

    public GameProfile getGameProfile() {
        return this.profile;
    }

    public GameType gameMode() {
        return GameType.SURVIVAL;
    }

    public int getTabListOrder() {
        return 0;
    }
}
