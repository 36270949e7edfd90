/*
 * Stand-in for the game's (Minecraft's) tab list update, with its entries in a private field.
 */
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class ClientboundPlayerInfoUpdatePacket {
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        this.entries = List.of(new Entry(player.getUUID(), player.getGameProfile(), true, 0, player.gameMode(), null, true, player.getTabListOrder(), null));
    }

    public List<Entry> entries() {
        return this.entries;
    }

    public enum Action {
        UPDATE_DISPLAY_NAME
    }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
                        Component displayName, boolean showHat, int listOrder, Object chatSession) {
    }
}
