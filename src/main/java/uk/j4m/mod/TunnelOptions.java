/*
 * Carries the settings J4mcTunnelClient reads when it connects and registers with the relay, plus
 * the sink it tells each time a player stream reaches the local server. Values are stored as
 * given, with no defaults or clamping, so any normalisation has to happen before construction, as
 * J4mcConfig does for its own values.
 */
package uk.j4m.mod;

import java.util.Objects;
import java.util.function.Consumer;

public final class TunnelOptions {
    private final String relayHost;
    private final int tunnelPort;
    private final int localMinecraftPort;
    private final String accountName;
    private final String requestedHost;
    private final int maxPlayers;
    private final boolean selfMode;
    private final String selfToken;
    private final Consumer<TunnelConnectionInfo> connectionSink;

    /**
     * Uses a no-op connection sink for callers that do not track player connections.
     */
    public TunnelOptions(String relayHost, int tunnelPort, int localMinecraftPort, String accountName, String requestedHost, int maxPlayers, boolean selfMode, String selfToken) {
        this(relayHost, tunnelPort, localMinecraftPort, accountName, requestedHost, maxPlayers, selfMode, selfToken, value -> {
        });
    }

    public TunnelOptions(String relayHost, int tunnelPort, int localMinecraftPort, String accountName, String requestedHost, int maxPlayers, boolean selfMode, String selfToken, Consumer<TunnelConnectionInfo> connectionSink) {
        this.relayHost = relayHost;
        this.tunnelPort = tunnelPort;
        this.localMinecraftPort = localMinecraftPort;
        this.accountName = accountName;
        this.requestedHost = requestedHost;
        this.maxPlayers = maxPlayers;
        this.selfMode = selfMode;
        this.selfToken = selfToken;
        // Only the sink is null-checked, because the tunnel client calls it without checking for
        // every opened stream.
        this.connectionSink = Objects.requireNonNull(connectionSink, "connectionSink");
    }

    public String relayHost() {
        return this.relayHost;
    }

    public int tunnelPort() {
        return this.tunnelPort;
    }

    public int localMinecraftPort() {
        return this.localMinecraftPort;
    }

    public String accountName() {
        return this.accountName;
    }

    public String requestedHost() {
        return this.requestedHost;
    }

    public int maxPlayers() {
        return this.maxPlayers;
    }

    public boolean selfMode() {
        return this.selfMode;
    }

    public String selfToken() {
        return this.selfToken;
    }

    public Consumer<TunnelConnectionInfo> connectionSink() {
        return this.connectionSink;
    }
}
