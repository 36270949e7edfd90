/*
 * Stand-in for the game's (Minecraft's) player list. A tab list update shows as one [tab] line per
 * entry.
 */
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return this.players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : this.players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Nothing reaches any player's connection here, unlike the game, which sends the packet to
     * every player on the list.
     */
    public void broadcastAll(ClientboundPlayerInfoUpdatePacket packet) {
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.entries()) {
            String name = entry.displayName() == null ? entry.profile().getName() : entry.displayName().getString();
            String latency = packet.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY) ? " (latency " + entry.latency() + ")" : "";
            System.out.println("[tab] " + name + latency);
        }
    }
}
