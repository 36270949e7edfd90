/*
 * Owns at most one relay tunnel for the LAN world. onLanOpened closes any previous tunnel, sends
 * the picking message to the chat sink, builds tunnel options from the config and blocks until the
 * relay assigns a host. The other methods forward to the current tunnel client under the same
 * lock. When no tunnel is running they fall back to -1, an empty host, an exception or doing
 * nothing.
 */
package uk.j4m.mod;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public final class J4mcLanController implements AutoCloseable {
    public static final String PICKING_ADDRESS_MESSAGE = "j4mc.picking";

    private final J4mcConfig config;
    private final Consumer<String> chatSink;
    private final Consumer<TunnelConnectionInfo> connectionSink;
    private J4mcTunnelClient activeClient;

    public J4mcLanController(J4mcConfig config, Consumer<String> chatSink) {
        this(config, chatSink, value -> {
        });
    }

    public J4mcLanController(J4mcConfig config, Consumer<String> chatSink, Consumer<TunnelConnectionInfo> connectionSink) {
        this.config = Objects.requireNonNull(config, "config");
        this.chatSink = Objects.requireNonNull(chatSink, "chatSink");
        this.connectionSink = Objects.requireNonNull(connectionSink, "connectionSink");
    }

    public synchronized String onLanOpened(int localPort, String accountName) throws IOException {
        close();
        this.chatSink.accept(PICKING_ADDRESS_MESSAGE);
        // In self mode a fixed host name is requested and the self token is passed on; otherwise
        // the requested host is empty.
        TunnelOptions options = new TunnelOptions(
                this.config.relayHost(),
                this.config.relayTunnelPort(),
                localPort,
                accountName,
                this.config.selfMode() ? "go.relay.example" : "",
                this.config.maxPlayers(),
                this.config.selfMode(),
                this.config.selfToken(),
                this.connectionSink
        );
        this.activeClient = new J4mcTunnelClient(options);
        try {
            return this.activeClient.startBlocking();
        } catch (IOException error) {
            // A client that failed to start is closed, so no tunnel is held or shown as running.
            close();
            throw error;
        }
    }

    public synchronized long relayPingMillis() {
        return this.activeClient == null ? -1L : this.activeClient.relayPingMillis();
    }

    public synchronized String assignedHost() {
        return this.activeClient == null ? "" : this.activeClient.assignedHost();
    }

    /**
     * Throws when no tunnel is running rather than holding the invite for later.
     */
    public synchronized void sendInvite(long inviteId, String target, boolean requireLicensed) throws IOException {
        if (this.activeClient == null) {
            throw new IOException("Tunnel is not running");
        }
        this.activeClient.sendInvite(inviteId, target, requireLicensed);
    }

    /**
     * Sinks are stored only on the current client, so with no tunnel this does nothing, and a
     * tunnel opened later starts with no-op sinks; set them again after each onLanOpened.
     */
    public synchronized void setInviteStatusSink(Consumer<Map<String, String>> sink) {
        if (this.activeClient != null) {
            this.activeClient.setInviteStatusSink(sink);
        }
    }

    public synchronized void setInviteResultSink(Consumer<Map<String, String>> sink) {
        if (this.activeClient != null) {
            this.activeClient.setInviteResultSink(sink);
        }
    }

    public synchronized void setTunnelErrorSink(Consumer<String> sink) {
        if (this.activeClient != null) {
            this.activeClient.setErrorSink(sink);
        }
    }

    /**
     * Also called at the start of onLanOpened, so opening LAN twice replaces the old tunnel rather
     * than keeping both.
     */
    @Override
    public synchronized void close() {
        if (this.activeClient != null) {
            this.activeClient.close();
            this.activeClient = null;
        }
    }
}
