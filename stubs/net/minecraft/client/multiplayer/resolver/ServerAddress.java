/*
 * Stand-in for the game's (Minecraft's) server address: host and port, 25565 when none is given.
 */
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String value) {
        String text = value.trim();
        int colon = text.lastIndexOf(':');
        if (colon > 0) {
            // Non-numeric ports keep the whole text as host; the game rejects them.
            try {
                return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
            }
        }
        return new ServerAddress(text, 25565);
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }
}
