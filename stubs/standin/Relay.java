/*
 * Stand-in for the relay server, which can't be had here: on 127.0.0.1 it takes the mod's tunnels
 * and invite presences on port 25566 and players on port 25565, gives each tunnel a free address
 * SLUG.relay.example, carries each player's connection over the tunnel that the player's handshake
 * names, and passes invites, calls and their answers between accounts. Its side of the protocol is
 * the project's own uk.j4m.common. Each event is one [relay] line on standard output.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import uk.j4m.common.FrameType;
import uk.j4m.common.InvitePayload;
import uk.j4m.common.MinecraftHandshake;
import uk.j4m.common.OpenStreamRequest;
import uk.j4m.common.ProtocolIO;
import uk.j4m.common.RegisterRequest;
import uk.j4m.common.SlugGenerator;
import uk.j4m.common.TunnelFrame;

public final class Relay {
    private static final String DOMAIN = "relay.example";
    private static final Map<String, Peer> TUNNELS = new ConcurrentHashMap<>();
    private static final List<Peer> PRESENCES = new CopyOnWriteArrayList<>();

    private Relay() {
    }

    /** Starts listening and returns; the listeners keep running. */
    public static void main(String[] args) throws IOException {
        ServerSocket tunnelPort = listen(25566);
        ServerSocket playerPort = listen(25565);
        accept(tunnelPort, Relay::onTunnelPort);
        accept(playerPort, Relay::onPlayer);
        System.out.println("[relay] listening on 127.0.0.1: tunnels on 25566, players on 25565");
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return socket;
    }

    private static void accept(ServerSocket server, Consumer<Socket> handler) {
        start(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    start(() -> handler.accept(socket));
                } catch (IOException error) {
                    System.out.println("[relay] listener stopped: " + error.getMessage());
                    return;
                }
            }
        });
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "relay");
        thread.start();
    }

    private static void onTunnelPort(Socket socket) {
        Peer peer = new Peer(socket);
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            TunnelFrame first = ProtocolIO.readFrame(input);
            if (first.type() == FrameType.REGISTER) {
                register(peer, RegisterRequest.decode(first.payload()));
            } else if (first.type() == FrameType.CLIENT_HELLO) {
                Map<String, String> hello = InvitePayload.decode(first.payload());
                peer.account = hello.getOrDefault("accountName", "");
                peer.uuid = hello.getOrDefault("uuid", "");
                PRESENCES.add(peer);
                System.out.println("[relay] presence " + peer.account + " (" + peer.uuid + ") connected");
            } else {
                return;
            }
            while (true) {
                onFrame(peer, ProtocolIO.readFrame(input));
            }
        } catch (IOException ended) {
        } finally {
            close(socket);
            if (peer.host != null && TUNNELS.remove(peer.host, peer)) {
                peer.streams.values().forEach(Relay::close);
                System.out.println("[relay] tunnel " + peer.host + " closed");
            }
            if (PRESENCES.remove(peer)) {
                System.out.println("[relay] presence " + peer.account + " left");
            }
        }
    }

    private static void register(Peer peer, RegisterRequest request) throws IOException {
        peer.account = request.accountName();
        peer.openMetadata = request.openMetadata();
        synchronized (TUNNELS) {
            Set<String> taken = new HashSet<>();
            for (String host : TUNNELS.keySet()) {
                taken.add(host.substring(0, host.length() - DOMAIN.length() - 1));
            }
            peer.host = SlugGenerator.randomSlug(taken) + "." + DOMAIN;
            TUNNELS.put(peer.host, peer);
        }
        peer.write(FrameType.REGISTERED, 0, ProtocolIO.utf8(peer.host));
        System.out.println("[relay] tunnel " + peer.host + " for " + peer.account + " (local port " + request.localPort() + ")");
    }

    private static void onFrame(Peer peer, TunnelFrame frame) throws IOException {
        byte type = frame.type();
        if (type == FrameType.PING) {
            peer.write(FrameType.PONG, frame.streamId(), frame.payload());
        } else if (type == FrameType.DATA) {
            Socket player = peer.streams.get(frame.streamId());
            if (player != null) {
                try {
                    player.getOutputStream().write(frame.payload());
                } catch (IOException error) {
                    close(player);
                }
            }
        } else if (type == FrameType.CLOSE || type == FrameType.ERROR) {
            if (type == FrameType.ERROR) {
                System.out.println("[relay] stream " + frame.streamId() + " error: " + ProtocolIO.utf8(frame.payload()));
            }
            Socket player = peer.streams.remove(frame.streamId());
            if (player != null) {
                close(player);
                System.out.println("[relay] stream " + frame.streamId() + " of " + peer.host + " closed by the tunnel");
            }
        } else if (type == FrameType.INVITE_SEND) {
            onInvite(peer, InvitePayload.decode(frame.payload()));
        } else if (type == FrameType.INVITE_RESULT && peer.host == null) {
            onResult(peer, InvitePayload.decode(frame.payload()));
        }
    }

    /** An invite from a tunnel, or a call from a presence, goes to the presence of the target. */
    private static void onInvite(Peer sender, Map<String, String> invite) throws IOException {
        boolean call = sender.host == null;
        if (call && !"call".equals(invite.get("type"))) {
            return;
        }
        String target = invite.getOrDefault("target", "");
        Peer presence = presence(target);
        Map<String, String> deliver = new LinkedHashMap<>();
        deliver.put("inviteId", invite.getOrDefault("inviteId", "0"));
        deliver.put("from", sender.account);
        Peer senderPresence = call ? sender : presence(sender.account);
        deliver.put("fromUuid", senderPresence == null ? "" : senderPresence.uuid);
        deliver.put("host", call ? invite.getOrDefault("host", "") : sender.host);
        deliver.put("type", call ? "call" : "invite");
        deliver.put("requireLicensed", invite.getOrDefault("requireLicensed", "false"));
        if (presence != null) {
            presence.write(FrameType.INVITE_DELIVER, 0, InvitePayload.encode(deliver));
        }
        System.out.println("[relay] " + deliver.get("type") + " from " + sender.account + " to " + target
                + (presence == null ? ": not online" : ": delivered"));
        if (!call) {
            Map<String, String> status = new LinkedHashMap<>();
            status.put("inviteId", deliver.get("inviteId"));
            status.put("status", presence == null ? "error" : "sent");
            status.put("message", presence == null ? target + " is not online" : "Invite sent to " + target);
            sender.write(FrameType.INVITE_STATUS, 0, InvitePayload.encode(status));
        }
    }

    /** An answer goes to the tunnel of the account that sent the invite, if it has one. */
    private static void onResult(Peer presence, Map<String, String> answer) throws IOException {
        String to = answer.getOrDefault("to", "");
        System.out.println("[relay] answer from " + presence.account + " to " + to + ": "
                + answer.get("status") + " (" + answer.get("message") + ")");
        for (Peer tunnel : TUNNELS.values()) {
            if (tunnel.account.equalsIgnoreCase(to)) {
                Map<String, String> result = new LinkedHashMap<>();
                result.put("inviteId", answer.getOrDefault("inviteId", "0"));
                result.put("target", presence.account);
                result.put("status", answer.getOrDefault("status", ""));
                result.put("message", answer.getOrDefault("message", ""));
                result.put("type", answer.getOrDefault("type", "invite"));
                tunnel.write(FrameType.INVITE_RESULT, 0, InvitePayload.encode(result));
                return;
            }
        }
    }

    private static Peer presence(String nameOrUuid) {
        for (Peer presence : PRESENCES) {
            if (presence.account.equalsIgnoreCase(nameOrUuid) || presence.uuid.equalsIgnoreCase(nameOrUuid)) {
                return presence;
            }
        }
        return null;
    }

    /** A player's connection: the host in its handshake picks the tunnel, which gets a new stream. */
    private static void onPlayer(Socket socket) {
        try {
            InputStream input = socket.getInputStream();
            MinecraftHandshake handshake = MinecraftHandshake.read(input);
            Peer tunnel = TUNNELS.get(handshake.host());
            if (tunnel == null) {
                System.out.println("[relay] no tunnel for " + handshake.host());
                return;
            }
            int streamId = tunnel.nextStream.incrementAndGet();
            tunnel.streams.put(streamId, socket);
            String address = socket.getInetAddress().getHostAddress();
            tunnel.write(FrameType.OPEN, streamId, tunnel.openMetadata
                    ? OpenStreamRequest.encode(address, socket.getPort(), handshake.firstPacket())
                    : handshake.firstPacket());
            System.out.println("[relay] player " + address + ":" + socket.getPort() + " to " + tunnel.host + " as stream " + streamId);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    tunnel.write(FrameType.DATA, streamId, Arrays.copyOf(buffer, read));
                }
            } catch (IOException ended) {
            }
            if (tunnel.streams.remove(streamId) != null) {
                tunnel.write(FrameType.CLOSE, streamId, new byte[0]);
                System.out.println("[relay] stream " + streamId + " of " + tunnel.host + " closed by the player");
            }
        } catch (IOException error) {
            System.out.println("[relay] player connection ended: " + error.getMessage());
        } finally {
            close(socket);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** One connection on the tunnel port: a tunnel once registered, else an invite presence. */
    private static final class Peer {
        private final Socket socket;
        private final Map<Integer, Socket> streams = new ConcurrentHashMap<>();
        private final AtomicInteger nextStream = new AtomicInteger();
        private DataOutputStream output;
        private volatile String account = "";
        private volatile String uuid = "";
        private volatile String host;
        private volatile boolean openMetadata;

        private Peer(Socket socket) {
            this.socket = socket;
        }

        private synchronized void write(byte type, int streamId, byte[] payload) throws IOException {
            if (this.output == null) {
                this.output = new DataOutputStream(this.socket.getOutputStream());
            }
            ProtocolIO.writeFrame(this.output, type, streamId, payload);
        }
    }
}
