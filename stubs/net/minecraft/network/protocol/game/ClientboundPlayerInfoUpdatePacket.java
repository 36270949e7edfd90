/*
 * Stand-in for the game's (Minecraft's) tab list update, with its entries in a private field. Its
 * latency reaches the players only with the UPDATE_LATENCY action.
 */
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class ClientboundPlayerInfoUpdatePacket {
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = actions;
        // Each entry gets latency 0 and no display name here, where the game takes both from the
        // player and its connection.
        this.entries = players.stream().map(player -> new Entry(player.getUUID(), player.getGameProfile(), true, 0, player.gameMode(), null, true, player.getTabListOrder(), null)).toList();
    }

    public EnumSet<Action> actions() {
        return this.actions;
    }

    public List<Entry> entries() {
        return this.entries;
    }

    public enum Action {
        UPDATE_DISPLAY_NAME,
        UPDATE_LATENCY
    }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
                        Component displayName, boolean showHat, int listOrder, Object chatSession) {
    }
}
