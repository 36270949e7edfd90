/*
 * Exercises the tunnel and presence clients over sockets, either against the full relay started
 * once before all tests or against a bare ServerSocket where the test itself plays the relay with
 * ProtocolIO frames. In the bare-socket tests, registered performs the REGISTER/REGISTERED
 * exchange that startBlocking waits for, and next skips the PING frames the client sends on its
 * own, so the assertions see only replies. Each test closes its client or controller at the end.
 */
package uk.j4m.mod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.Connection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Relay;
import uk.j4m.common.FrameType;
import uk.j4m.common.InvitePayload;
import uk.j4m.common.ProtocolIO;
import uk.j4m.common.TunnelFrame;

class NetworkTest {
    @BeforeAll
    static void relay() throws IOException {
        Relay.main(new String[0]);
    }

    @Test
    void tunnelGetsAnAddressAndCarriesAPlayersBytes() throws Exception {
        // Echo server for one connection: everything the tunnel delivers is sent straight back, so
        // the player reads its own bytes.
        ServerSocket local = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        CompletableFuture.runAsync(() -> {
            try (Socket socket = local.accept()) {
                socket.getInputStream().transferTo(socket.getOutputStream());
            } catch (IOException ignored) {
            }
        });
        List<String> chat = new ArrayList<>();
        BlockingQueue<TunnelConnectionInfo> connections = new LinkedBlockingQueue<>();
        J4mcLanController controller = new J4mcLanController(J4mcConfig.defaults(), chat::add, connections::add);
        // With the default config this registers with the full relay; the chat sink must have
        // received only the picking-address message.
        String host = controller.onLanOpened(local.getLocalPort(), "alice");
        assertTrue(host.matches("[a-z]+-[a-z]+\\.relay\\.example"), host);
        assertEquals(List.of(J4mcLanController.PICKING_ADDRESS_MESSAGE), chat);

        try (Socket player = new Socket("relay.example", 25565)) {
            // The upper-case host still reaches this tunnel, so the relay matches the address
            // without regard to case.
            Connection.writeHandshake(player.getOutputStream(), host.toUpperCase(), 25565);
            player.getOutputStream().write("hello".getBytes());
            DataInputStream echoed = new DataInputStream(player.getInputStream());
            // The relay forwards the handshake itself first, so the echo starts with a packet
            // whose id is 0, followed by the five raw bytes.
            assertEquals(0, Connection.readVarInt(Connection.readPacket(echoed)));
            byte[] reply = new byte[5];
            echoed.readFully(reply);
            assertArrayEquals("hello".getBytes(), reply);
            // The connection sink reports the player's address as seen by the relay.
            assertEquals("127.0.0.1", connections.poll(5, TimeUnit.SECONDS).remoteAddress());
        }
        controller.close();
    }

    @Test
    void unreachableLocalServerGivesErrorThenClose() throws Exception {
        // Binding and closing a socket leaves a loopback port with nothing listening, so the
        // client's local connect fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            J4mcTunnelClient client = client(relay, closed.getLocalPort());
            try (Socket tunnel = registered(relay, client)) {
                DataInputStream input = new DataInputStream(tunnel.getInputStream());
                DataOutputStream output = new DataOutputStream(tunnel.getOutputStream());
                // Stream 7 opens with a one-byte payload; the client must answer ERROR and then
                // CLOSE, both for stream 7 and in that order.
                ProtocolIO.writeFrame(output, FrameType.OPEN, 7, new byte[] {1});
                TunnelFrame error = next(input);
                assertEquals(FrameType.ERROR, error.type());
                assertEquals(7, error.streamId());
                TunnelFrame close = next(input);
                assertEquals(FrameType.CLOSE, close.type());
                assertEquals(7, close.streamId());
            }
            client.close();
        }
    }

    @Test
    void aPlayerLostLocallyLeavesTheTunnelUp() throws Exception {
        try (ServerSocket local = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            J4mcTunnelClient client = client(relay, local.getLocalPort());
            try (Socket tunnel = registered(relay, client)) {
                DataInputStream input = new DataInputStream(tunnel.getInputStream());
                DataOutputStream output = new DataOutputStream(tunnel.getOutputStream());
                // Opening stream 7 makes the client connect to the local server and pass on the
                // payload byte 1.
                ProtocolIO.writeFrame(output, FrameType.OPEN, 7, new byte[] {1});
                Socket player = local.accept();
                assertEquals(1, player.getInputStream().read());
                // holding the client's writes keeps the stream open while the reset player's data arrives
                synchronized (client) {
                    // A zero linger time makes close reset the connection, so the client's next
                    // write to this player fails.
                    player.setSoLinger(true, 0);
                    player.close();
                    Thread.sleep(300);
                    ProtocolIO.writeFrame(output, FrameType.DATA, 7, new byte[] {2});
                    Thread.sleep(300);
                }
                // The failed write ends only stream 7 with a CLOSE; the tunnel stays up instead of
                // closing.
                TunnelFrame close = next(input);
                assertEquals(FrameType.CLOSE, close.type());
                assertEquals(7, close.streamId());
            }
            client.close();
        }
    }

    @Test
    void rejectedRegisterFailsAndLeavesNoTunnel() throws Exception {
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            J4mcLanController controller = new J4mcLanController(new J4mcConfig("relay.example", relay.getLocalPort(), 8, true, false, ""), line -> {
            });
            // onLanOpened blocks until the relay answers, so it runs on another thread while the
            // test plays the relay; an IOException is turned into its message.
            CompletableFuture<String> started = CompletableFuture.supplyAsync(() -> {
                try {
                    return controller.onLanOpened(1, "alice");
                } catch (IOException error) {
                    return error.getMessage();
                }
            });
            try (Socket tunnel = relay.accept()) {
                ProtocolIO.readFrame(new DataInputStream(tunnel.getInputStream()));
                // Answers the register frame with ERROR "busy" on stream 0.
                ProtocolIO.writeFrame(new DataOutputStream(tunnel.getOutputStream()), FrameType.ERROR, 0, ProtocolIO.utf8("busy"));
                assertEquals("Relay rejected tunnel: busy", started.get(5, TimeUnit.SECONDS));
            }
            // After the rejection no address is kept.
            assertEquals("", controller.assignedHost());
        }
    }

    @Test
    void presenceSaysHelloFirstTakesInvitesAndAnswersPings() throws Exception {
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BlockingQueue<Map<String, String>> invites = new LinkedBlockingQueue<>();
            J4mcInviteClient client = new J4mcInviteClient("relay.example", relay.getLocalPort(), "bob", "id");
            client.setInviteSink(invites::add);
            client.start();
            try (Socket presence = relay.accept()) {
                DataInputStream input = new DataInputStream(presence.getInputStream());
                DataOutputStream output = new DataOutputStream(presence.getOutputStream());
                // The first frame is CLIENT_HELLO, with the account name in InvitePayload form.
                TunnelFrame hello = ProtocolIO.readFrame(input);
                assertEquals(FrameType.CLIENT_HELLO, hello.type());
                assertEquals("bob", InvitePayload.decode(hello.payload()).get("accountName"));
                // An INVITE_DELIVER payload is decoded into a map and handed to the sink.
                ProtocolIO.writeFrame(output, FrameType.INVITE_DELIVER, 0, InvitePayload.encode(Map.of("from", "alice")));
                assertEquals("alice", invites.poll(5, TimeUnit.SECONDS).get("from"));
                ProtocolIO.writeFrame(output, FrameType.PING, 0, new byte[] {4, 2});
                TunnelFrame pong = next(input);
                assertEquals(FrameType.PONG, pong.type());
                // The PONG returns the ping's payload byte for byte.
                assertArrayEquals(new byte[] {4, 2}, pong.payload());
            }
            client.close();
        }
    }

    @Test
    void aFailedPresenceConnectionIsClosedAndItsPingsStop() throws Exception {
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            J4mcInviteClient client = new J4mcInviteClient("relay.example", relay.getLocalPort(), "bob", "id");
            // A sink that throws must cost the client this connection.
            client.setInviteSink(invite -> {
                throw new IllegalStateException("sink failed");
            });
            client.start();
            long deadline;
            try (Socket first = relay.accept()) {
                // Set 11.5 seconds after the first connection is accepted; the ping count on the
                // second connection runs until then.
                deadline = System.nanoTime() + 11_500_000_000L;
                first.setSoTimeout(5_000);
                DataInputStream input = new DataInputStream(first.getInputStream());
                ProtocolIO.readFrame(input);
                // The read timeout means the client must ping within 5 seconds of its hello.
                assertEquals(FrameType.PING, ProtocolIO.readFrame(input).type());
                ProtocolIO.writeFrame(new DataOutputStream(first.getOutputStream()), FrameType.INVITE_DELIVER, 0, InvitePayload.encode(Map.of("from", "alice")));
                // After the sink fails, the client closes the connection, so the next read hits
                // end of stream.
                assertThrows(EOFException.class, () -> next(input));
            }
            try (Socket second = relay.accept()) {
                DataInputStream input = new DataInputStream(second.getInputStream());
                assertEquals(FrameType.CLIENT_HELLO, ProtocolIO.readFrame(input).type());
                // the new connection's own ping, and none from the first connection's ping thread
                int pings = 0;
                try {
                    while (System.nanoTime() < deadline) {
                        // The timeout is the time left in milliseconds, at least 1 because 0 would
                        // mean wait forever; with 3000 ms left it is 3000. The loop ends when a
                        // read times out.
                        second.setSoTimeout((int) Math.max(1, (deadline - System.nanoTime()) / 1_000_000L));
                        if (ProtocolIO.readFrame(input).type() == FrameType.PING) {
                            pings++;
                        }
                    }
                } catch (SocketTimeoutException end) {
                }
                // Exactly one ping: a second would mean the first connection's ping thread was
                // still running.
                assertEquals(1, pings);
            }
            client.close();
        }
    }

    @Test
    void inviteFromATunnelReachesThePresenceAndItsAnswerComesBack() throws Exception {
        J4mcLanController controller = new J4mcLanController(J4mcConfig.defaults(), line -> {
        });
        // Before LAN is opened there is no tunnel, so sending an invite fails with this message.
        assertEquals("Tunnel is not running", assertThrows(IOException.class, () -> controller.sendInvite(1, "carol", false)).getMessage());
        String host = controller.onLanOpened(1, "alice");
        BlockingQueue<Map<String, String>> statuses = new LinkedBlockingQueue<>();
        BlockingQueue<Map<String, String>> results = new LinkedBlockingQueue<>();
        controller.setInviteStatusSink(statuses::add);
        controller.setInviteResultSink(results::add);
        BlockingQueue<Map<String, String>> invites = new LinkedBlockingQueue<>();
        J4mcInviteClient carol = new J4mcInviteClient("relay.example", 25566, "carol", "c-id");
        carol.setInviteSink(invites::add);
        carol.start();
        Map<String, String> status;
        int tries = 0;
        do {
            Thread.sleep(100);
            // Carol's presence may not be registered with the relay yet, so the invite is resent
            // every 100 ms, up to 50 tries, until a status reads "sent".
            controller.sendInvite(5, "CAROL", true);
            status = statuses.poll(5, TimeUnit.SECONDS);
        } while (!"sent".equals(status.get("status")) && ++tries < 50);
        assertEquals("sent", status.get("status"));

        Map<String, String> invite = invites.poll(5, TimeUnit.SECONDS);
        assertEquals("alice", invite.get("from"));
        assertEquals(host, invite.get("host"));
        // The third sendInvite argument arrives as requireLicensed "true".
        assertEquals("true", invite.get("requireLicensed"));
        carol.sendResult(5, host, "declined", "Declined", "alice", "invite");
        Map<String, String> result = results.poll(5, TimeUnit.SECONDS);
        // The invite was sent to "CAROL", but the result names the target in lower case.
        assertEquals("carol", result.get("target"));
        assertEquals("declined", result.get("status"));
        carol.close();
        controller.close();
    }

    private static J4mcTunnelClient client(ServerSocket relay, int localPort) {
        // Points the tunnel at the test's relay socket and at the given local server port, as
        // account alice.
        return new J4mcTunnelClient(new TunnelOptions("relay.example", relay.getLocalPort(), localPort, "alice", "", 8, false, ""));
    }

    /** The client's tunnel on the test's relay, registered as a-b.relay.example. */
    private static Socket registered(ServerSocket relay, J4mcTunnelClient client) throws Exception {
        // startBlocking waits for REGISTERED, so it runs on another thread while the test reads
        // the REGISTER frame and replies.
        CompletableFuture<String> started = CompletableFuture.supplyAsync(() -> start(client));
        Socket tunnel = relay.accept();
        assertEquals(FrameType.REGISTER, ProtocolIO.readFrame(new DataInputStream(tunnel.getInputStream())).type());
        ProtocolIO.writeFrame(new DataOutputStream(tunnel.getOutputStream()), FrameType.REGISTERED, 0, ProtocolIO.utf8("a-b.relay.example"));
        // startBlocking returns the address sent in REGISTERED.
        assertEquals("a-b.relay.example", started.get(5, TimeUnit.SECONDS));
        return tunnel;
    }

    private static String start(J4mcTunnelClient client) {
        try {
            return client.startBlocking();
        } catch (IOException error) {
            // A failure comes back as its message, so the equality check above shows why
            // registration failed.
            return error.getMessage();
        }
    }

    /** The next frame that is not one of the client's own pings. */
    private static TunnelFrame next(DataInputStream input) throws IOException {
        TunnelFrame frame;
        do {
            // A closed stream ends the loop with EOFException, which the failed-presence test
            // expects.
            frame = ProtocolIO.readFrame(input);
        } while (frame.type() == FrameType.PING);
        return frame;
    }
}
