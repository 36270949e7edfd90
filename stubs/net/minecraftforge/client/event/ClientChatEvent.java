/*
 * Stand-in for Forge's event of a chat message that the player is about to send.
 */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public class ClientChatEvent {
    public static final CancellableEventBus<ClientChatEvent> BUS = new CancellableEventBus<>();

    private final String message;

    public ClientChatEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }
}
