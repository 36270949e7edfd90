/*
 * Immutable record of one relayed player connection, made when a tunnel stream reaches the local
 * server. It holds the stream id, the local port of the socket opened to the server, and the
 * player's remote address and port.
 */
package uk.j4m.mod;

public final class TunnelConnectionInfo {
    private final int streamId;
    private final int localPort;
    private final String remoteAddress;
    private final int remotePort;

    public TunnelConnectionInfo(int streamId, int localPort, String remoteAddress, int remotePort) {
        this.streamId = streamId;
        this.localPort = localPort;
        // A null or whitespace-only address becomes "unknown".
        this.remoteAddress = isBlank(remoteAddress) ? "unknown" : remoteAddress;
        this.remotePort = remotePort;
    }

    public int streamId() {
        return this.streamId;
    }

    public int localPort() {
        return this.localPort;
    }

    public String remoteAddress() {
        return this.remoteAddress;
    }

    public int remotePort() {
        return this.remotePort;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
