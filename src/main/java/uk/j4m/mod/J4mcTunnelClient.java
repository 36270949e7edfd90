/*
 * Exposes a local Minecraft server through a relay. startBlocking connects, sends a REGISTER
 * request and waits for REGISTERED, whose payload is the assigned host, then starts a reader and a
 * ping loop on the cached pool. The reader opens one local socket per OPEN frame, keyed by stream
 * id, copies DATA frames into it and drops it on CLOSE, while each stream's pump thread sends
 * local bytes back as DATA frames. All outgoing frames pass through the synchronized write, and
 * close() tears down the streams, the tunnel socket and the pool.
 */
package uk.j4m.mod;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import uk.j4m.common.FrameType;
import uk.j4m.common.InvitePayload;
import uk.j4m.common.OpenStreamRequest;
import uk.j4m.common.ProtocolIO;
import uk.j4m.common.RegisterRequest;
import uk.j4m.common.TunnelFrame;

public final class J4mcTunnelClient implements AutoCloseable {
    private final TunnelOptions options;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Concurrent because the reader adds entries while pump threads, the reader and close() remove
     * them.
     */
    private final Map<Integer, LocalStream> localStreams = new ConcurrentHashMap<>();
    private volatile Socket tunnelSocket;
    private volatile DataOutputStream output;
    private volatile String assignedHost;
    /**
     * Stays -1 until the first valid PONG arrives; after that it is at least 1.
     */
    private volatile long relayPingMillis = -1L;
    private volatile Consumer<Map<String, String>> inviteStatusSink = value -> {
    };
    private volatile Consumer<Map<String, String>> inviteResultSink = value -> {
    };
    private volatile Consumer<String> errorSink = value -> {
    };

    public J4mcTunnelClient(TunnelOptions options) {
        this.options = options;
    }

    public String startBlocking() throws IOException {
        Socket socket = new Socket();
        // Buffer sizes are set before connecting, because a receive buffer above 64 KiB only
        // affects the TCP window when set before the connection is made.
        tuneSocket(socket);
        socket.connect(new InetSocketAddress(this.options.relayHost(), this.options.tunnelPort()), 10_000);
        this.tunnelSocket = socket;
        DataInputStream input = new DataInputStream(socket.getInputStream());
        this.output = new DataOutputStream(socket.getOutputStream());

        RegisterRequest request = new RegisterRequest(
                this.options.requestedHost(),
                this.options.localMinecraftPort(),
                this.options.accountName(),
                this.options.maxPlayers(),
                this.options.selfMode(),
                this.options.selfToken(),
                true
        );
        write(FrameType.REGISTER, 0, request.encode());

        TunnelFrame response = ProtocolIO.readFrame(input);
        // Any reply type other than REGISTERED counts as a rejection, and its payload text becomes
        // the exception message.
        if (response.type() != FrameType.REGISTERED) {
            throw new IOException("Relay rejected tunnel: " + ProtocolIO.utf8(response.payload()));
        }
        this.assignedHost = ProtocolIO.utf8(response.payload());
        // The reader starts only after REGISTERED has been read, so it never consumes that reply;
        // a rejection throws before any thread starts, and the socket stays open until close().
        this.workers.submit(() -> readLoop(input));
        this.workers.submit(this::pingLoop);
        return this.assignedHost;
    }

    public String assignedHost() {
        return this.assignedHost;
    }

    public long relayPingMillis() {
        return this.relayPingMillis;
    }

    public void setInviteStatusSink(Consumer<Map<String, String>> inviteStatusSink) {
        this.inviteStatusSink = inviteStatusSink == null ? value -> {
        } : inviteStatusSink;
    }

    public void setInviteResultSink(Consumer<Map<String, String>> inviteResultSink) {
        this.inviteResultSink = inviteResultSink == null ? value -> {
        } : inviteResultSink;
    }

    public void setErrorSink(Consumer<String> errorSink) {
        this.errorSink = errorSink == null ? value -> {
        } : errorSink;
    }

    /**
     * Unlike the invite client's call, target is sent as given and no type field is added.
     */
    public void sendInvite(long inviteId, String target, boolean requireLicensed) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("inviteId", String.valueOf(inviteId));
        values.put("target", target);
        values.put("requireLicensed", String.valueOf(requireLicensed));
        write(FrameType.INVITE_SEND, 0, InvitePayload.encode(values));
    }

    private void readLoop(DataInputStream input) {
        try {
            // Stops once close() has closed the tunnel socket; a read blocked at that moment fails
            // with a SocketException, which is ignored below.
            while (!this.tunnelSocket.isClosed()) {
                TunnelFrame frame = ProtocolIO.readFrame(input);
                if (frame.type() == FrameType.OPEN) {
                    openLocalStream(frame.streamId(), OpenStreamRequest.decodeOrLegacy(frame.payload()));
                } else if (frame.type() == FrameType.DATA) {
                    // DATA for an unknown or already closed stream is dropped.
                    LocalStream stream = this.localStreams.get(frame.streamId());
                    if (stream != null) {
                        try {
                            stream.writeToLocal(frame.payload());
                        } catch (IOException error) {
                            // only this player's stream is lost; its pump thread tells the relay
                            closeStream(frame.streamId());
                        }
                    }
                } else if (frame.type() == FrameType.CLOSE) {
                    closeStream(frame.streamId());
                } else if (frame.type() == FrameType.PONG) {
                    handlePong(frame.payload());
                } else if (frame.type() == FrameType.INVITE_STATUS) {
                    this.inviteStatusSink.accept(InvitePayload.decode(frame.payload()));
                } else if (frame.type() == FrameType.INVITE_RESULT) {
                    this.inviteResultSink.accept(InvitePayload.decode(frame.payload()));
                } else if (frame.type() == FrameType.ERROR && frame.streamId() == 0) {
                    // errors on stream 0 concern the tunnel itself
                    this.errorSink.accept(ProtocolIO.utf8(frame.payload()));
                }
            }
        } catch (SocketException ignored) {
        } catch (IOException error) {
            this.errorSink.accept(error.getMessage());
            System.err.println("j4mc tunnel lost: " + error.getMessage());
        } finally {
            // Any exit from the loop tears down the whole client, including every player stream.
            close();
        }
    }

    /**
     * Runs on the reader thread, so a slow local connect (up to 5 s) holds up frames for every
     * other stream.
     */
    private void openLocalStream(int streamId, OpenStreamRequest request) {
        try {
            Socket localSocket = new Socket();
            tuneSocket(localSocket);
            localSocket.connect(new InetSocketAddress("127.0.0.1", this.options.localMinecraftPort()), 5_000);
            this.options.connectionSink().accept(new TunnelConnectionInfo(streamId, localSocket.getLocalPort(), request.remoteAddress(), request.remotePort()));
            LocalStream stream = new LocalStream(streamId, localSocket);
            // Registered before the pump starts, so a pump that ends at once still finds the entry
            // that closeStream removes.
            this.localStreams.put(streamId, stream);
            // The OPEN payload carries the player's first bytes, which must reach the server
            // before any later DATA frame is read.
            stream.writeToLocal(request.firstPacket());
            this.workers.submit(stream::pumpLocalToRelay);
        } catch (IOException error) {
            try {
                // On failure the relay gets an ERROR and then a CLOSE for this stream id, and any
                // local entry is removed.
                write(FrameType.ERROR, streamId, ProtocolIO.utf8(error.getMessage()));
                write(FrameType.CLOSE, streamId, new byte[0]);
            } catch (IOException ignored) {
            }
            closeStream(streamId);
        }
    }

    /**
     * Synchronized on the client so frames from the reader, the ping loop and every pump thread
     * never interleave on the one tunnel stream.
     */
    private synchronized void write(byte type, int streamId, byte[] payload) throws IOException {
        ProtocolIO.writeFrame(this.output, type, streamId, payload);
    }

    /**
     * Sends a PING with the current nanoTime every second until the tunnel socket closes or the
     * pool interrupts the sleep.
     */
    private void pingLoop() {
        try {
            while (this.tunnelSocket != null && !this.tunnelSocket.isClosed()) {
                ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
                buffer.putLong(System.nanoTime());
                write(FrameType.PING, 0, buffer.array());
                Thread.sleep(1_000L);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (IOException ignored) {
        }
    }

    /**
     * Ignores payloads that are not exactly 8 bytes. For example, a ping sent at 5,000,000,000 ns
     * and answered at 5,042,700,000 ns gives 42,700,000 / 1,000,000 = 42 ms. A sub-millisecond
     * round trip gives 0, which is raised to 1 so it stays distinct from -1.
     */
    private void handlePong(byte[] payload) {
        if (payload == null || payload.length != Long.BYTES) {
            return;
        }
        long startedAt = ByteBuffer.wrap(payload).getLong();
        this.relayPingMillis = Math.max(1L, (System.nanoTime() - startedAt) / 1_000_000L);
    }

    /**
     * Disables Nagle's algorithm for low latency, enables keep-alive and asks for 256 KiB (262,144
     * byte) send and receive buffers.
     */
    private static void tuneSocket(Socket socket) throws SocketException {
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        socket.setReceiveBufferSize(256 * 1024);
        socket.setSendBufferSize(256 * 1024);
    }

    /**
     * Removing the entry makes closing idempotent: CLOSE handling in the reader, the pump's
     * finally block and close() can all reach the same id, and only the caller that removes it
     * closes the socket.
     */
    private void closeStream(int streamId) {
        LocalStream stream = this.localStreams.remove(streamId);
        if (stream != null) {
            stream.close();
        }
    }

    @Override
    public void close() {
        for (Integer streamId : this.localStreams.keySet()) {
            closeStream(streamId);
        }
        try {
            if (this.tunnelSocket != null) {
                this.tunnelSocket.close();
            }
        } catch (IOException ignored) {
        }
        // shutdownNow interrupts the ping sleep; pump threads end when reads on their closed local
        // sockets fail.
        this.workers.shutdownNow();
    }

    /**
     * One player's connection to the local server: its own pool thread pumps data out, and the
     * reader thread writes into it.
     */
    private final class LocalStream {
        private final int streamId;
        private final Socket localSocket;

        private LocalStream(int streamId, Socket localSocket) {
            this.streamId = streamId;
            this.localSocket = localSocket;
        }

        private void pumpLocalToRelay() {
            byte[] buffer = new byte[8192];
            int read;
            try {
                InputStream input = this.localSocket.getInputStream();
                // read returns -1 once the local server closes the connection, which ends the
                // loop; the finally block sends CLOSE to the relay on either path.
                while ((read = input.read(buffer)) >= 0) {
                    // Copies only the bytes just read, because the next read reuses the buffer.
                    J4mcTunnelClient.this.write(FrameType.DATA, this.streamId, Arrays.copyOf(buffer, read));
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    J4mcTunnelClient.this.write(FrameType.CLOSE, this.streamId, new byte[0]);
                } catch (IOException ignored) {
                }
                J4mcTunnelClient.this.closeStream(this.streamId);
            }
        }

        /**
         * Synchronized so each payload's write and flush finish before another write to the same
         * socket begins.
         */
        private synchronized void writeToLocal(byte[] payload) throws IOException {
            this.localSocket.getOutputStream().write(payload);
            this.localSocket.getOutputStream().flush();
        }

        private void close() {
            try {
                this.localSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
