/*
 * Holds the mod's relay and hosting settings as an immutable value. The constructor normalises
 * every input, so readers never see a blank host, a non-positive port, a player cap outside 1 to
 * 64 or a null token.
 */
package uk.j4m.mod;

public final class J4mcConfig {
    private final String relayHost;
    private final int relayTunnelPort;
    private final int maxPlayers;
    private final boolean copyAddressToClipboard;
    private final boolean selfMode;
    private final String selfToken;

    public J4mcConfig(String relayHost, int relayTunnelPort, int maxPlayers, boolean copyAddressToClipboard, boolean selfMode, String selfToken) {
        this.relayHost = isBlank(relayHost) ? "relay.example" : relayHost;
        this.relayTunnelPort = relayTunnelPort <= 0 ? 25566 : relayTunnelPort;
        // Clamps into 1..64, so 0 becomes 1 and 100 becomes 64.
        this.maxPlayers = Math.max(1, Math.min(maxPlayers, 64));
        this.copyAddressToClipboard = copyAddressToClipboard;
        this.selfMode = selfMode;
        this.selfToken = selfToken == null ? "" : selfToken;
    }

    /**
     * Matches the constructor's fallbacks for host and port, and adds 8 players, clipboard copy on
     * and self mode off.
     */
    public static J4mcConfig defaults() {
        return new J4mcConfig("relay.example", 25566, 8, true, false, "");
    }

    public String relayHost() {
        return this.relayHost;
    }

    public int relayTunnelPort() {
        return this.relayTunnelPort;
    }

    public int maxPlayers() {
        return this.maxPlayers;
    }

    public boolean copyAddressToClipboard() {
        return this.copyAddressToClipboard;
    }

    public boolean selfMode() {
        return this.selfMode;
    }

    public String selfToken() {
        return this.selfToken;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
