/*
 * Keeps a long-lived relay connection for invites and calls. start() runs a reconnect loop on one
 * daemon worker, which connects, sends a CLIENT_HELLO with account name, uuid and version, starts
 * a ping thread for that connection, then reads frames until the socket fails. INVITE_DELIVER
 * payloads are decoded and handed to the invite sink, and relay PINGs are echoed back. The send
 * methods, the ping thread and the reader all write to the current output stream through the
 * synchronized write, and close() stops the loop by setting the closed flag and closing the
 * socket.
 */
package uk.j4m.mod;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import uk.j4m.common.FrameType;
import uk.j4m.common.InvitePayload;
import uk.j4m.common.ProtocolIO;
import uk.j4m.common.TunnelFrame;

public final class J4mcInviteClient implements AutoCloseable {
    private final String relayHost;
    private final int tunnelPort;
    private final String accountName;
    private final String uuid;
    /**
     * A single daemon thread runs the whole reconnect loop, so connections never overlap and the
     * thread does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "j4mc invites");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Starts as a no-op and is called on the reader thread, so a slow sink delays reading of later
     * frames.
     */
    private volatile Consumer<Map<String, String>> inviteSink = value -> {
    };
    private volatile Socket socket;
    private volatile DataOutputStream output;
    private volatile boolean closed;

    public J4mcInviteClient(String relayHost, int tunnelPort, String accountName, String uuid) {
        this.relayHost = relayHost;
        this.tunnelPort = tunnelPort;
        this.accountName = accountName;
        this.uuid = uuid == null ? "" : uuid;
    }

    public void setInviteSink(Consumer<Map<String, String>> inviteSink) {
        this.inviteSink = inviteSink == null ? value -> {
        } : inviteSink;
    }

    public void start() {
        worker.submit(this::loop);
    }

    public void sendResult(long inviteId, String host, String status, String message) throws IOException {
        sendResult(inviteId, host, status, message, "");
    }

    public void sendResult(long inviteId, String host, String status, String message, String to) throws IOException {
        sendResult(inviteId, host, status, message, to, "invite");
    }

    /**
     * Builds the payload in insertion order; a null message or to becomes empty and a null type
     * becomes "invite", while inviteId and host are sent as given.
     */
    public void sendResult(long inviteId, String host, String status, String message, String to, String type) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("inviteId", String.valueOf(inviteId));
        values.put("host", host);
        values.put("status", status);
        values.put("message", message == null ? "" : message);
        values.put("to", to == null ? "" : to);
        values.put("type", type == null ? "invite" : type);
        write(FrameType.INVITE_RESULT, 0, InvitePayload.encode(values));
    }

    /**
     * Sent as INVITE_SEND with type fixed to "call"; a null target or host becomes empty, and
     * requireLicensed is sent as "true" or "false".
     */
    public void sendCall(long inviteId, String target, String host, boolean requireLicensed) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("inviteId", String.valueOf(inviteId));
        values.put("target", target == null ? "" : target);
        values.put("host", host == null ? "" : host);
        values.put("requireLicensed", String.valueOf(requireLicensed));
        values.put("type", "call");
        write(FrameType.INVITE_SEND, 0, InvitePayload.encode(values));
    }

    /**
     * Any failure, including a refused connect or a read error, closes the current socket and
     * waits 3 s before retrying; the loop ends only after close() has set the closed flag.
     */
    private void loop() {
        while (!this.closed) {
            try {
                connectAndRead();
            } catch (Exception ignored) {
                try {
                    this.socket.close();
                } catch (IOException closeError) {
                }
                // After close(), shutdownNow interrupts this sleep, so it returns early and the
                // while check then sees closed.
                sleep(3_000L);
            }
        }
    }

    /**
     * Returns normally only when closed is set or the socket is closed between frames; otherwise
     * it exits by throwing, which loop treats as a reason to reconnect.
     */
    private void connectAndRead() throws IOException {
        Socket next = new Socket();
        this.socket = next;
        next.setTcpNoDelay(true);
        next.setKeepAlive(true);
        next.connect(new InetSocketAddress(this.relayHost, this.tunnelPort), 10_000);
        DataInputStream input = new DataInputStream(next.getInputStream());
        this.output = new DataOutputStream(next.getOutputStream());
        Map<String, String> hello = new LinkedHashMap<>();
        hello.put("accountName", this.accountName);
        hello.put("uuid", this.uuid);
        hello.put("version", "1");
        // The hello is the first frame on every new connection and is sent before any frame is
        // read.
        write(FrameType.CLIENT_HELLO, 0, InvitePayload.encode(hello));
        // Pings every 10 s while this connection's socket is open; a write error ends that ping
        // thread silently.
        Thread ping = new Thread(() -> pingLoop(next), "j4mc invite ping");
        ping.setDaemon(true);
        ping.start();
        while (!this.closed && !next.isClosed()) {
            TunnelFrame frame = ProtocolIO.readFrame(input);
            if (frame.type() == FrameType.INVITE_DELIVER) {
                this.inviteSink.accept(InvitePayload.decode(frame.payload()));
            } else if (frame.type() == FrameType.PING) {
                // answer the relay's ping with a pong carrying the same payload
                write(FrameType.PONG, 0, frame.payload());
            }
        }
    }

    private void pingLoop(Socket socket) {
        try {
            while (!this.closed && !socket.isClosed()) {
                write(FrameType.PING, 0, ByteBuffer.allocate(Long.BYTES).putLong(System.nanoTime()).array());
                Thread.sleep(10_000L);
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } catch (IOException ignored) {
        }
    }

    /**
     * Synchronized so frames from the reader, the ping thread and callers of the send methods
     * never interleave on the shared stream.
     */
    private synchronized void write(byte type, int streamId, byte[] payload) throws IOException {
        ProtocolIO.writeFrame(this.output, type, streamId, payload);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Set before the socket is closed, so the reconnect loop sees it after the resulting read
        // failure and stops instead of reconnecting.
        this.closed = true;
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException ignored) {
        }
        this.worker.shutdownNow();
    }
}
