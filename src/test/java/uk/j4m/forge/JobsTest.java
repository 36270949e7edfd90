/*
 * Drives the mod end to end as alice through Client's text commands and checks everything printed
 * to standard output. The tests run in @Order order and share static state: host from
 * openToLanGivesAnAddress is used by join and invitePlayer, bobHost from receiveInvite is used by
 * the call tests, and carol's presence client carries over into receiveCall. Standard output is
 * replaced once before all tests, so each finished line is appended to OUTPUT while still reaching
 * the console. Each await searches only from since, which mark sets before every test; some tests
 * move it back to an earlier mark or forward past lines already matched.
 */
package uk.j4m.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.Client;
import standin.Relay;
import uk.j4m.mod.J4mcInviteClient;
import uk.j4m.mod.J4mcTunnelClient;
import uk.j4m.mod.TunnelOptions;

/** Each job of the mod, as alice, in the stand-in game started as the launcher starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    /**
     * Every complete printed line, without its newline. The list is synchronized so the capture
     * stream can append while await scans it under the list's lock.
     */
    private static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());
    /**
     * Invites delivered to dave's presence client; CAROL does the same for carol, and BOB collects
     * the invite results that come back to bob's tunnel.
     */
    private static final BlockingQueue<Map<String, String>> DAVE = new LinkedBlockingQueue<>();
    private static final BlockingQueue<Map<String, String>> CAROL = new LinkedBlockingQueue<>();
    private static final BlockingQueue<Map<String, String>> BOB = new LinkedBlockingQueue<>();
    @TempDir
    static Path gameDirectory;
    /**
     * Index in OUTPUT where await starts looking; lines printed before it are ignored.
     */
    private static int since;
    /**
     * The since mark taken as bob joined, reused by the next two tests so they can still match
     * lines printed during that join.
     */
    private static int bobJoinedAt;
    /**
     * Alice's relay address captured in openToLanGivesAnAddress; join sends it in the handshake,
     * so later tests depend on that test having run first.
     */
    private static String host;
    /**
     * Address bob's tunnel registered in receiveInvite; the call tests send it and expect alice to
     * connect there.
     */
    private static String bobHost;
    private static J4mcInviteClient carol;
    /**
     * Keeps a reference to each socket that join opens for the rest of the run.
     */
    private static final List<Socket> PLAYERS = new ArrayList<>();

    @BeforeAll
    static void start() throws IOException {
        // The real console, kept so every captured byte is still echoed to it.
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                // Bytes are buffered until '\n' and only then decoded, so multi-byte UTF-8
                // characters in the localized messages decode whole; the newline itself is not
                // stored.
                console.write(b);
                if (b == '\n') {
                    OUTPUT.add(this.bytes.toString(StandardCharsets.UTF_8));
                    this.bytes.reset();
                } else {
                    this.bytes.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
        // Starts the game as alice in the temporary game directory with language en_us; the config
        // file that settings checks later ends up under this directory.
        Client.start("alice", gameDirectory.toFile(), "en_us");
    }

    @BeforeEach
    void mark() {
        since = OUTPUT.size();
    }

    /** Waits for a line printed since the test began; gives its first group, or the match. */
    private static String await(String regex) throws InterruptedException {
        // Polls up to 300 times with 50 ms sleeps, about 15 seconds, before failing.
        Pattern pattern = Pattern.compile(regex);
        for (int wait = 0; wait < 300; wait++) {
            // Iterating a view of a synchronized list requires holding that list's lock; the sleep
            // happens outside the lock so the writer can keep appending.
            synchronized (OUTPUT) {
                for (String line : OUTPUT.subList(since, OUTPUT.size())) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        // find() matches anywhere in the line. For "Connect using
                        // (\\S+\\.relay\\.example)..." this returns the captured address, and for
                        // a pattern with no group it returns the whole matched text.
                        return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No line matches " + regex);
    }

    private static void run(String... lines) throws InterruptedException {
        for (String line : lines) {
            // Each line goes to Client.run in order, one command or UI action at a time.
            Client.run(line);
        }
    }

    private static UUID offline(String name) {
        // Name-based UUID of "OfflinePlayer:" plus the name, the id the game gives offline
        // players; the relay's presence line and the login packet are expected to carry it.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player who connects to the relay with alice's address. */
    private static Socket join(String name) throws IOException {
        // The relay's game port. The handshake names alice's host so the relay routes this player
        // into her tunnel, then a login follows with the offline id.
        Socket socket = new Socket("relay.example", 25565);
        Connection.writeHandshake(socket.getOutputStream(), host, 25565);
        Connection.writeLogin(socket.getOutputStream(), name, offline(name));
        PLAYERS.add(socket);
        return socket;
    }

    private static J4mcInviteClient presence(String name, BlockingQueue<Map<String, String>> invites) throws InterruptedException {
        // Presence connection on the relay's port 25566 with the account name and the offline id
        // as text; the invite sink is set before start.
        J4mcInviteClient client = new J4mcInviteClient("relay.example", 25566, name, offline(name).toString());
        client.setInviteSink(invites::add);
        client.start();
        // The trailing space keeps, for example, "dave" from matching a longer name that begins
        // with it.
        await("\\[relay\\] presence " + name + " ");
        return client;
    }

    @Test
    @Order(0)
    void openToLanWithNoRelayFailsOnce() throws Exception {
        // Runs before Relay.main, so opening to LAN finds nothing listening and must print exactly
        // one error.
        run("lan");
        await("» Error: Connection refused$");
        // Leaves time for any repeated error to appear before counting every "» Error:" line since
        // the test began.
        Thread.sleep(1_500);
        long errors = OUTPUT.subList(since, OUTPUT.size()).stream().filter(line -> line.contains("» Error:")).count();
        run("leave");
        // The relay started here stays up for every later test.
        Relay.main(new String[0]);
        assertEquals(1, errors);
    }

    @Test
    @Order(1)
    void load() throws Exception {
        assertTrue(OUTPUT.contains("j4mc initialized"));
        // Alice's presence may have connected while test 0 was still running, so the search
        // restarts from the first line ever printed.
        since = 0;
        await("\\[relay\\] presence alice \\(" + offline("alice") + "\\) connected");
    }

    @Test
    @Order(2)
    void openToLanGivesAnAddress() throws Exception {
        run("lan");
        await("\\[chat\\] j4mc » Finding an address\\.\\.\\.$");
        // The \1 back-references require both copy targets to equal the shown address; the address
        // becomes host.
        host = await("Connect using (\\S+\\.relay\\.example)\\{copy \\1\\} \\[Copy\\{copy \\1\\}\\]$");
        await("» \\[Пригласить игрока\\]\\{run /j4mc invite\\}$");
    }

    @Test
    @Order(3)
    void playersComeInThroughTheRelay() throws Exception {
        // Saved so the next two tests can look back at lines printed while bob joined.
        bobJoinedAt = since;
        Socket bob = join("bob");
        DataInputStream login = Connection.readPacket(new DataInputStream(bob.getInputStream()));
        // Skips the packet id byte, leaving the name string that must read "bob".
        login.readByte();
        assertEquals("bob", Connection.readString(login));
        await("\\[server\\] bob joined the game");
    }

    @Test
    @Order(4)
    void joinNoticeAndWorldAccess() throws Exception {
        // The join notice may have been printed before this test's mark, so the search goes back
        // to bob's join.
        since = bobJoinedAt;
        await("» bob joined using 127\\.0\\.0\\.1, ping \\d+ms$");
        run("/j4mc settings");
        await("\\[screen\\] J4mc Settings");
        // Three steps of the world-access mode from the default reach INVITED_ONLY, as the saved
        // file in settings shows, so eve is then refused.
        run("click World access", "click World access", "click World access", "click Done");
        Socket eve = join("eve");
        await("\\[server\\] eve was kicked: j4mc: access denied");
        eve.setSoTimeout(10_000);
        // Waits up to 10 seconds for the kicked connection to be closed from the other end.
        eve.getInputStream().readAllBytes();
    }

    @Test
    @Order(5)
    void relayPingInTheTabList() throws Exception {
        since = bobJoinedAt;
        // The \1 requires the latency figure to equal the shown ping.
        await("\\[tab\\] bob \\| (\\d+)ms \\(latency \\1\\)");
    }

    @Test
    @Order(6)
    void invitePlayer() throws Exception {
        J4mcInviteClient dave = presence("dave", DAVE);
        // "esc" closes the settings screen before clicking the invite button, whose label is
        // localized text.
        run("esc", "click Пригласить", "type dave", "click Send");
        await("» Sending invite to dave$");
        await("» Invite sent to dave$");
        // The invite carries alice's address and an inviteId; dave's answer quotes that id, and
        // only then does alice report acceptance.
        Map<String, String> invite = DAVE.poll(10, TimeUnit.SECONDS);
        assertEquals(host, invite.get("host"));
        dave.sendResult(Long.parseLong(invite.get("inviteId")), host, "accepted", "Accepted", "alice", "invite");
        await("» dave accepted your invite$");
        join("dave");
        await("» dave joined using 127\\.0\\.0\\.1");
    }

    @Test
    @Order(7)
    void closeLan() throws Exception {
        run("leave");
        // Pattern.quote keeps the dots in the address literal.
        await("\\[relay\\] tunnel " + Pattern.quote(host) + " closed");
        run("/j4mc invite");
        // With LAN closed, the invite command is refused instead of sending anything.
        await("» Open your world to LAN first$");
    }

    @Test
    @Order(8)
    void receiveInvite() throws Exception {
        IntegratedServer world = new IntegratedServer(new GameProfile(offline("bob"), "bob"));
        // Port 0 publishes bob's own world on any free port; world.getPort() then feeds the
        // tunnel's local port.
        world.publishServer(0);
        J4mcTunnelClient tunnel = new J4mcTunnelClient(new TunnelOptions("relay.example", 25566, world.getPort(), "bob", "", 8, false, ""));
        // Blocks until the relay assigns bob an address; the result sink is registered before the
        // invite is sent.
        bobHost = tunnel.startBlocking();
        tunnel.setInviteResultSink(BOB::add);
        tunnel.sendInvite(3, "ALICE", false);
        await("\\[screen\\] J4mc invite");
        run("look");
        await("\\[look\\]   bob invites you to join");
        run("click Accept");
        // The Accept click on alice's side must come back to bob's tunnel as status "accepted"
        // within 10 seconds, and alice then connects to bob's address.
        assertEquals("accepted", BOB.poll(10, TimeUnit.SECONDS).get("status"));
        await("\\[client\\] Connected to " + Pattern.quote(bobHost));
    }

    @Test
    @Order(9)
    void callPlayerToServer() throws Exception {
        // Kept in a static field because receiveCall sends calls from this same presence.
        carol = presence("carol", CAROL);
        run("esc", "click Позвать", "type carol", "click Позвать");
        await("» Зовем игрока carol$");
        Map<String, String> call = CAROL.poll(10, TimeUnit.SECONDS);
        assertEquals("call", call.get("type"));
        // Alice is in bob's world at this point, so the call carries bobHost.
        assertEquals(bobHost, call.get("host"));
        run("leave", "/j4mc call");
        // After leaving the server the call command is refused.
        await("» Join a server first$");
    }

    @Test
    @Order(10)
    void receiveCall() throws Exception {
        carol.sendCall(1, "alice", bobHost, false);
        // Carol is not yet whitelisted, so alice's client answers the call with an error the relay
        // prints.
        await("\\[relay\\] answer from alice to carol: error \\(Player did not whitelist you\\)");
        run("/j4mc settings");
        await("\\[screen\\] J4mc Settings");
        // "Carol" is entered capitalized; the saved settings later show it stored as carol.
        run("type Carol", "click Add whitelist", "click Done");
        carol.sendCall(2, "alice", bobHost, false);
        await("\\[screen\\] J4mc invite");
        run("look");
        await("\\[look\\]   carol зовет вас на сервер");
        run("click Accept");
        await("\\[client\\] Connected to " + Pattern.quote(bobHost));
        // Moves the mark past the earlier invite screen and connect lines so the next awaits match
        // only new ones.
        since = OUTPUT.size();
        carol.sendCall(3, "alice", bobHost, false);
        await("\\[screen\\] J4mc invite");
        run("click Accept");
        // Accepting while already connected asks for confirmation first.
        await("\\[screen\\] Join j4mc world\\?");
        since = OUTPUT.size();
        run("click No");
        await("\\[screen\\] none");
        Thread.sleep(500);
        // Answering No must leave the current connection alone: no disconnect within half a
        // second.
        assertFalse(OUTPUT.subList(since, OUTPUT.size()).contains("[client] Disconnected"));
    }

    @Test
    @Order(11)
    void settings() throws Exception {
        // "type  " enters a blank name, which Add blacklist ignores, so the blacklist stays at 0.
        run("mods", "click Invite mode", "type  ", "click Add blacklist", "look");
        await("\\[look\\]   Blacklisted: 0   Whitelisted: 1");
        run("type Eve", "click Add blacklist", "look");
        await("\\[look\\]   Blacklisted: 1   Whitelisted: 1");
        String saved = Files.readString(gameDirectory.resolve("config/j4mc.properties"));
        // One invite-mode step from the default gives OFF_ALL, and the three world-access steps in
        // joinMode gave INVITED_ONLY; names are saved lowercased.
        assertTrue(saved.contains("inviteMode=OFF_ALL") && saved.contains("joinMode=INVITED_ONLY"), saved);
        assertTrue(saved.contains("blacklist=eve") && saved.contains("whitelist=carol"), saved);
        // load() reads the file again; under OFF_ALL even a whitelisted bob is refused.
        assertFalse(J4mcInviteSettings.load().acceptsInvite("bob", false, true));
    }

    @Test
    @Order(12)
    void language() throws Exception {
        // Switches the language directly; the next LAN messages must come out in that language.
        Minecraft.getInstance().options.languageCode = "lt_lt";
        run("lan");
        await("» Ieškome adreso\\.\\.\\.$");
        await("» Prisijungimo adresas: \\S+\\{copy");
    }
}
