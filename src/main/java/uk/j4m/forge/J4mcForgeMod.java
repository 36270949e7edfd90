/*
 * Connects a Forge client to the j4mc relay. When the integrated server is published to LAN, it
 * gets a public address from J4mcLanController, and it sends and receives invites and calls
 * through J4mcInviteClient. A daemon thread schedules tick on the client thread about every 350
 * ms. Each tick finishes a deferred join, starts or tears down the tunnel as the LAN state
 * changes, and, while hosting, screens tunnelled joiners, posts join notices and shows the relay
 * ping in the tab list. Slow tunnel setup runs on a single worker thread, so state it shares lives
 * in volatile fields and concurrent collections.
 */
package uk.j4m.forge;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

import uk.j4m.mod.J4mcConfig;
import uk.j4m.mod.J4mcInviteClient;
import uk.j4m.mod.J4mcLanController;
import uk.j4m.mod.TunnelConnectionInfo;

@Mod(J4mcForgeMod.MOD_ID)
public final class J4mcForgeMod {
    public static final String MOD_ID = "j4mc";
    /**
     * Counted in poll ticks, not game ticks: 20 polls at 350 ms is roughly 7 seconds between
     * tab-list ping refreshes.
     */
    private static final int TAB_REFRESH_TICKS = 20;
    /**
     * Upper bound, in poll ticks, on waiting for a relay ping before a join notice is posted
     * anyway: 60 × 350 ms is roughly 21 seconds.
     */
    private static final int JOIN_NOTICE_WAIT_TICKS = 60;

    /**
     * A single daemon thread, so tunnel setup never blocks the client thread and at most one setup
     * runs at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "j4mc tunnel");
        thread.setDaemon(true);
        return thread;
    });
    private final J4mcLanController controller;
    /**
     * Filled by the controller's connection callback and read by tunnelInfoFor; keyed by the local
     * port the relay connection uses on this machine.
     */
    private final Map<Integer, TunnelConnectionInfo> tunnelConnectionsByLocalPort = new ConcurrentHashMap<>();
    /**
     * Players who passed the join check but have not had their chat notice posted yet.
     */
    private final Map<UUID, PendingJoinNotice> pendingJoinNotices = new ConcurrentHashMap<>();
    /**
     * Last ping text sent to the tab list per player, so a packet is only broadcast when the text
     * changes.
     */
    private final Map<UUID, String> lastTabPings = new ConcurrentHashMap<>();
    /**
     * Tunnelled players already handled (announced or kicked), so each is processed once per stay
     * on the server.
     */
    private final Set<UUID> noticedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Lower-cased names of players who accepted an invite; consulted by the invite-based join
     * modes and cleared when LAN hosting stops.
     */
    private final Set<String> invitedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Shared id source for invites and calls; the first id handed out is 1001.
     */
    private final AtomicLong inviteIds = new AtomicLong(1000);
    private final J4mcInviteSettings settings;
    private final Field playerInfoEntriesField;
    private J4mcInviteClient inviteClient;
    /**
     * Host to connect to once the current world has been left; empty means no join is pending.
     * Touched only from tasks run on the client thread.
     */
    private String pendingJoinHost = "";
    private int pendingJoinTicks;

    /**
     * Port of the LAN world whose tunnel is running or being set up, or -1. Written by both the
     * worker and the client thread.
     */
    private volatile int activePort = -1;
    /**
     * Port whose tunnel setup failed; it blocks retries until the world stops being published,
     * which resets it to -1.
     */
    private volatile int failedPort = -1;
    private int tabRefreshTicks;
    /**
     * True from the moment a setup is queued until the worker finishes it, so later polls do not
     * queue a second one.
     */
    private volatile boolean starting;

    public J4mcForgeMod() {
        ModLoadingContext.get().registerDisplayTest(IExtensionPoint.DisplayTest.IGNORE_ALL_VERSION);
        // The settings are loaded before the screen factory and the listeners below are
        // registered, because all of them read this field.
        this.settings = J4mcInviteSettings.load();
        MinecraftForge.registerConfigScreen((minecraft, parent) -> new J4mcSettingsScreen(parent, settings));
        J4mcConfig config = J4mcConfig.defaults();
        // The first callback ignores the controller's line and shows a localized message instead.
        // The second records each tunnel connection for the join checks.
        this.controller = new J4mcLanController(
                config,
                line -> chat("&bj4mc &7» &f" + J4mcMessages.text("picking")),
                this::onTunnelConnection
        );
        // Resolved once; when null, the tab-list ping feature stays off for the whole session.
        this.playerInfoEntriesField = findPlayerInfoEntriesField();
        ScreenEvent.Init.Post.BUS.addListener(this::onScreenInit);
        ClientChatEvent.BUS.addListener(this::onClientChat);
        RegisterClientCommandsEvent.BUS.addListener(this::onClientCommands);
        // Invite presence reads the logged-in user, so it must start while Minecraft's instance is
        // available. Polling starts last, after every field tick reads is set.
        startInvitePresence(config);
        startPolling();
        System.out.println("j4mc initialized");
    }

    /**
     * Adds buttons only to the pause screen: settings at the bottom left, invite just above it
     * when a tunnel address exists, and call at the bottom right when connected to a remote
     * server.
     */
    private void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (!(screen instanceof PauseScreen)) {
            return;
        }

        // 28 px above the bottom edge; the invite button sits 24 px higher, which leaves a 4 px
        // gap between 20 px-tall buttons.
        int buttonY = screen.height - 28;
        if (canInvite()) {
            event.addListener(Button.builder(
                    Component.literal("Пригласить"),
                    button -> openInvitePanel()
            ).bounds(8, buttonY - 24, 118, 20).build());
        }
        event.addListener(Button.builder(
                Component.literal("J4mc Settings"),
                button -> Minecraft.getInstance().setScreen(new J4mcSettingsScreen(screen, settings))
        ).bounds(8, buttonY, 118, 20).build());
        if (canCall()) {
            event.addListener(Button.builder(
                    Component.literal("Позвать"),
                    button -> openCallPanel()
            ).bounds(screen.width - 126, buttonY, 118, 20).build());
        }
    }

    /**
     * Registers /j4mc invite, /j4mc settings and /j4mc call as client commands. Each one defers
     * its screen change to the client thread and returns 1 for success.
     */
    private void onClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("j4mc")
                .then(Commands.literal("invite").executes(context -> {
                    Minecraft.getInstance().execute(this::openInvitePanel);
                    return 1;
                }))
                .then(Commands.literal("settings").executes(context -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    minecraft.execute(() -> minecraft.setScreen(new J4mcSettingsScreen(minecraft.screen, settings)));
                    return 1;
                }))
                .then(Commands.literal("call").executes(context -> {
                    Minecraft.getInstance().execute(this::openCallPanel);
                    return 1;
                })));
    }

    /**
     * Catches the same three commands typed as plain chat, with or without a leading slash, in any
     * case and with surrounding spaces. It returns true only for them, so other messages pass
     * through untouched.
     */
    private boolean onClientChat(ClientChatEvent event) {
        String message = event.getMessage().trim();
        String command = message.startsWith("/") ? message.substring(1) : message;
        if ("j4mc invite".equalsIgnoreCase(command)) {
            Minecraft.getInstance().execute(this::openInvitePanel);
            return true;
        }
        if ("j4mc settings".equalsIgnoreCase(command)) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.execute(() -> minecraft.setScreen(new J4mcSettingsScreen(minecraft.screen, settings)));
            return true;
        }
        if ("j4mc call".equalsIgnoreCase(command)) {
            Minecraft.getInstance().execute(this::openCallPanel);
            return true;
        }
        return false;
    }

    /**
     * The relay's tunnel host and port carry the invite connection. Incoming invites are handed to
     * the client thread because handleInvite opens screens.
     */
    private void startInvitePresence(J4mcConfig config) {
        Minecraft minecraft = Minecraft.getInstance();
        String name = minecraft.getUser().getName();
        String uuid = minecraft.getUser().getProfileId().toString();
        this.inviteClient = new J4mcInviteClient(config.relayHost(), config.relayTunnelPort(), name, uuid);
        this.inviteClient.setInviteSink(message -> minecraft.execute(() ->
                handleInvite(message)
        ));
        this.inviteClient.start();
    }

    private void startPolling() {
        Thread thread = new Thread(this::poll, "j4mc forge poll");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs until interrupted. Any other error is logged and followed by a one-second pause, so a
     * failure that repeats cannot spin the loop.
     */
    private void poll() {
        while (true) {
            try {
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft != null) {
                    minecraft.execute(this::tick);
                }
                Thread.sleep(350);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable error) {
                System.out.println("j4mc poll failed: " + error.getMessage());
                sleepQuietly();
            }
        }
    }

    /**
     * The three steps run in this order on the client thread. An exception in one skips the steps
     * after it for this poll only.
     */
    private void tick() {
        try {
            tickPendingJoin();
            tickClient();
            tickServer();
        } catch (Throwable error) {
            System.out.println("j4mc tick failed: " + error.getMessage());
        }
    }

    /**
     * Counts polls only after no world is loaded. On the third such poll, about a second after
     * leaving, it clears the pending host and connects to it, so the connect starts only once.
     */
    private void tickPendingJoin() {
        if (pendingJoinHost.isBlank()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null || minecraft.getSingleplayerServer() != null) {
            pendingJoinTicks = 0;
            return;
        }
        pendingJoinTicks++;
        if (pendingJoinTicks < 3) {
            return;
        }
        String host = pendingJoinHost;
        pendingJoinHost = "";
        pendingJoinTicks = 0;
        connectToHost(host);
    }

    /**
     * A published world with a port that is new, not failed and not already starting triggers one
     * asynchronous tunnel setup. A world that is no longer published (or no integrated server)
     * tears down an active tunnel and clears all per-session state once.
     */
    private void tickClient() {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();

        if (server != null && server.isPublished()) {
            int port = server.getPort();
            if (port <= 0 || port == activePort || port == failedPort || starting) {
                return;
            }

            // Both flags are set before submitting, so the next poll, about 350 ms later, returns
            // early instead of queueing a duplicate.
            activePort = port;
            starting = true;
            String playerName = minecraft.getUser().getName();
            System.out.println("j4mc detected LAN world on port " + port + " for " + playerName);
            worker.submit(() -> {
                try {
                    String address = controller.onLanOpened(port, playerName);
                    // The sinks are attached only after onLanOpened succeeds; a failed setup
                    // leaves them as they were.
                    controller.setInviteStatusSink(this::chatInviteStatus);
                    controller.setInviteResultSink(this::chatInviteResult);
                    controller.setTunnelErrorSink(message -> chat("&bj4mc &7» &cInternal hosting error"));
                    chatAddress(address);
                    System.out.println("j4mc tunnel assigned " + address);
                } catch (IOException exception) {
                    System.out.println("j4mc tunnel failed: " + exception.getMessage());
                    chat("&bj4mc &7» &c" + J4mcMessages.text("error") + " &f" + exception.getMessage());
                    activePort = -1;
                    // not tried again until the world is next opened to LAN
                    failedPort = port;
                } finally {
                    starting = false;
                }
            });
            return;
        }

        // Leaving the published state forgets a failed port, so reopening to LAN on that same port
        // tries again.
        failedPort = -1;
        if (activePort != -1) {
            controller.close();
            tunnelConnectionsByLocalPort.clear();
            pendingJoinNotices.clear();
            lastTabPings.clear();
            noticedPlayers.clear();
            invitedPlayers.clear();
            activePort = -1;
            starting = false;
        }
    }

    /**
     * Runs only while hosting with a tunnel (activePort > 0). Joins are detected before notices
     * are sent, so a new joiner's entry exists in the same pass.
     */
    private void tickServer() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null || activePort <= 0) {
            return;
        }

        detectJoinedPlayers(server);
        sendPendingJoinNotices(server);

        tabRefreshTicks++;
        if (tabRefreshTicks >= TAB_REFRESH_TICKS) {
            tabRefreshTicks = 0;
            refreshTabPings(server);
        }
    }

    private void onTunnelConnection(TunnelConnectionInfo info) {
        tunnelConnectionsByLocalPort.put(info.localPort(), info);
    }

    /**
     * Only players who reach the server through a recorded tunnel connection are considered; local
     * and direct players are skipped on every pass. A tunnelled player is checked once. Refused
     * players are disconnected and marked so they are not kicked again, and allowed ones get a
     * notice queued. The final three removals drop every tracked id of players who have left.
     */
    private void detectJoinedPlayers(MinecraftServer server) {
        PlayerList players = server.getPlayerList();
        Set<UUID> presentPlayers = new HashSet<>();

        for (ServerPlayer player : players.getPlayers()) {
            UUID id = player.getUUID();
            presentPlayers.add(id);
            if (noticedPlayers.contains(id) || pendingJoinNotices.containsKey(id)) {
                continue;
            }

            TunnelConnectionInfo info = tunnelInfoFor(player);
            if (info == null) {
                continue;
            }
            if (!isAllowedTunnelJoin(player)) {
                player.connection.disconnect(Component.literal(colorize("&cj4mc: access denied")));
                noticedPlayers.add(id);
                continue;
            }
            noticedPlayers.add(id);

            pendingJoinNotices.put(id, new PendingJoinNotice(info, JOIN_NOTICE_WAIT_TICKS));
        }

        noticedPlayers.removeIf(id -> !presentPlayers.contains(id));
        pendingJoinNotices.keySet().removeIf(id -> !presentPlayers.contains(id));
        lastTabPings.keySet().removeIf(id -> !presentPlayers.contains(id));
    }

    /**
     * Removing entries while iterating is allowed here because ConcurrentHashMap iterators are
     * weakly consistent. A notice is posted once a ping exists, or once its 60-tick budget runs
     * out, whichever comes first.
     */
    private void sendPendingJoinNotices(MinecraftServer server) {
        PlayerList players = server.getPlayerList();
        for (Map.Entry<UUID, PendingJoinNotice> entry : pendingJoinNotices.entrySet()) {
            ServerPlayer player = players.getPlayer(entry.getKey());
            if (player == null) {
                pendingJoinNotices.remove(entry.getKey());
                continue;
            }

            // Wait for a relay ping measurement, but only for a limited number of ticks
            PendingJoinNotice notice = entry.getValue();
            if (controller.relayPingMillis() <= 0 && notice.ticksLeft > 0) {
                notice.ticksLeft--;
                continue;
            }

            TunnelConnectionInfo info = notice.info;
            chat("&bj4mc &7» &a" + player.getGameProfile().getName()
                    + " &f" + J4mcMessages.text("joinedUsing")
                    + " &b" + info.remoteAddress()
                    + "&7, &f" + J4mcMessages.text("ping") + " &a" + pingText());
            pendingJoinNotices.remove(entry.getKey());
        }
    }

    /**
     * The ping text is the same relay ping for every player, but it is cached per player so only
     * changed entries are rebroadcast. Example: an unmeasured ping shows "...ms" once, and a
     * measured 42 ms later triggers one more update.
     */
    private void refreshTabPings(MinecraftServer server) {
        PlayerList players = server.getPlayerList();
        for (ServerPlayer player : players.getPlayers()) {
            UUID id = player.getUUID();
            String ping = pingText();
            String previous = lastTabPings.put(id, ping);
            if (!ping.equals(previous)) {
                sendTabDisplayName(players, player, ping);
            }
        }
    }

    /**
     * Matches a player to a tunnel connection by the remote port of their socket, which must equal
     * a local port recorded by onTunnelConnection. An unresolved address is not rejected here.
     */
    private TunnelConnectionInfo tunnelInfoFor(ServerPlayer player) {
        if (!(player.connection.getRemoteAddress() instanceof InetSocketAddress address)) {
            return null;
        }
        // Tunnelled players arrive from the local relay endpoint
        if (address.getAddress() != null && !address.getAddress().isLoopbackAddress()) {
            return null;
        }
        return tunnelConnectionsByLocalPort.get(address.getPort());
    }

    private void sendTabDisplayName(PlayerList players, ServerPlayer player, String ping) {
        if (playerInfoEntriesField == null) {
            return;
        }

        // Sends the measured relay ping clamped to the int range, or 1 while no measurement
        // exists.
        int latency = controller.relayPingMillis() > 0
                ? (int) Math.min(Integer.MAX_VALUE, controller.relayPingMillis())
                : 1;
        var displayName = Component.literal(colorize(
                "&b" + player.getGameProfile().getName() + " &7| &a" + ping
        ));
        // The packet is built from the player to get a valid instance; its entry list is then
        // swapped for one carrying the custom latency and display name.
        ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME,
                        ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY),
                List.of(player)
        );
        ClientboundPlayerInfoUpdatePacket.Entry entry = new ClientboundPlayerInfoUpdatePacket.Entry(
                player.getUUID(),
                player.getGameProfile(),
                true,
                latency,
                player.gameMode(),
                displayName,
                true,
                player.getTabListOrder(),
                null
        );

        try {
            // Replace the packet's entries so the custom latency and display name are sent
            playerInfoEntriesField.set(packet, List.of(entry));
            players.broadcastAll(packet);
        } catch (IllegalAccessException exception) {
            System.out.println("j4mc failed to update tab ping: " + exception.getMessage());
        }
    }

    /**
     * Looks up the packet's private entries field once and makes it writable. Any reflection
     * failure is logged and yields null, which disables tab-list updates.
     */
    private static Field findPlayerInfoEntriesField() {
        try {
            Field field = ClientboundPlayerInfoUpdatePacket.class.getDeclaredField("entries");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            System.out.println("j4mc tab ping disabled: " + exception.getMessage());
            return null;
        }
    }

    /**
     * A non-positive value means no measurement yet and is shown as "...ms"; otherwise, for
     * example, 37 becomes "37ms".
     */
    private String pingText() {
        long ping = controller.relayPingMillis();
        return ping > 0 ? ping + "ms" : "...ms";
    }

    /**
     * Inviting needs both a running tunnel port and an address assigned by the relay.
     */
    private boolean canInvite() {
        return activePort > 0 && !controller.assignedHost().isBlank();
    }

    /**
     * Sends a chat hint instead when no address exists. The panel is given the tunnel address and
     * sendInvite as its submit action.
     */
    private void openInvitePanel() {
        String host = controller.assignedHost();
        if (activePort <= 0 || host.isBlank()) {
            chat("&bj4mc &7» &cOpen your world to LAN first");
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> minecraft.setScreen(
                new J4mcInvitePanelScreen(minecraft.screen, host, this::sendInvite)
        ));
    }

    /**
     * The controller sends LAN-world invites through the tunnel; an IOException is reported in
     * chat rather than thrown.
     */
    private void sendInvite(String player, boolean requireLicensedInvitee) {
        try {
            controller.sendInvite(inviteIds.incrementAndGet(), player, requireLicensedInvitee);
            chat("&bj4mc &7» &fSending invite to &b" + player);
        } catch (IOException exception) {
            chat("&bj4mc &7» &cInvite error: &f" + exception.getMessage());
        }
    }

    /**
     * True only when the client is in a world that is not its own integrated server and has server
     * data, which means a remote multiplayer server.
     */
    private boolean canCall() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null
                && minecraft.getSingleplayerServer() == null
                && minecraft.getCurrentServer() != null;
    }

    /**
     * Repeats the canCall checks and also needs a non-blank server address, which becomes the host
     * sent with the call. It reuses the invite panel with call-specific texts and sendCall as its
     * action.
     */
    private void openCallPanel() {
        Minecraft minecraft = Minecraft.getInstance();
        ServerData server = minecraft.getCurrentServer();
        if (minecraft.level == null || minecraft.getSingleplayerServer() != null || server == null || server.ip == null || server.ip.isBlank()) {
            chat("&bj4mc &7» &cJoin a server first");
            return;
        }

        minecraft.setScreen(new J4mcInvitePanelScreen(
                minecraft.screen,
                server.ip,
                this::sendCall,
                "Позвать на сервер",
                "Позвать можно только игрока, который добавил вас в whitelist J4mc.",
                "Nickname or UUID",
                "Licensed account",
                "Позвать"
        ));
    }

    /**
     * Calls go through inviteClient directly, unlike invites, which go through the controller. The
     * server address is read again at send time, so leaving the server while the panel is open
     * produces an error message.
     */
    private void sendCall(String player, boolean requireLicensedInvitee) {
        try {
            ServerData server = Minecraft.getInstance().getCurrentServer();
            if (inviteClient == null || server == null || server.ip == null || server.ip.isBlank()) {
                chat("&bj4mc &7» &cCall error: &fserver address is missing");
                return;
            }
            inviteClient.sendCall(
                    inviteIds.incrementAndGet(),
                    player,
                    server.ip,
                    requireLicensedInvitee
            );
            chat("&bj4mc &7» &fЗовем игрока &b" + player);
        } catch (IOException exception) {
            chat("&bj4mc &7» &cCall error: &f" + exception.getMessage());
        }
    }

    /**
     * Only the status "sent" shows in green; a missing status counts as "error" and any other
     * value shows in red.
     */
    private void chatInviteStatus(Map<String, String> message) {
        String status = message.getOrDefault("status", "error");
        String text = message.getOrDefault("message", "");
        if ("sent".equals(status)) {
            chat("&bj4mc &7» &a" + text);
            return;
        }
        chat("&bj4mc &7» &c" + text);
    }

    /**
     * An accepted invite or call adds the target's lower-cased name, which the invite-based join
     * modes compare against the joiner's lower-cased name. A message without a type counts as an
     * invite.
     */
    private void chatInviteResult(Map<String, String> message) {
        String target = message.getOrDefault("target", "");
        String status = message.getOrDefault("status", "");
        String text = message.getOrDefault("message", "");
        boolean call = "call".equals(message.getOrDefault("type", "invite"));
        if ("accepted".equals(status)) {
            invitedPlayers.add(target.toLowerCase());
            chat("&bj4mc &7» &a" + target + (call ? " принял зов" : " accepted your invite"));
        } else if ("declined".equals(status)) {
            chat("&bj4mc &7» &e" + target + (call ? " отклонил зов" : " declined your invite"));
        } else if ("blocked".equals(status)) {
            chat("&bj4mc &7» &c" + target + " blocked invites from you");
        } else {
            chat("&bj4mc &7» &c" + text);
        }
    }

    /**
     * Calls are checked against the whitelist, using the sender's licensed state worked out from
     * fromUuid. Invites are checked by acceptsInvite with this account's own licensed state. A
     * refusal is reported back as "error" without showing any prompt. Otherwise a prompt offers
     * accept, which reports back and joins after a delay, decline, or block, which also saves the
     * sender to the blacklist. A missing or malformed inviteId becomes 0.
     */
    private void handleInvite(Map<String, String> message) {
        String from = message.getOrDefault("from", "");
        String host = message.getOrDefault("host", "");
        String type = message.getOrDefault("type", "invite");
        long inviteId = parseLong(message.getOrDefault("inviteId", "0"));
        boolean requireLicensed = Boolean.parseBoolean(message.getOrDefault("requireLicensed", "false"));
        boolean selfLicensed = isCurrentAccountLicensed();
        if ("call".equals(type) && !settings.whitelistAllows(
                from,
                isSenderLicensed(from, message.getOrDefault("fromUuid", ""))
        )) {
            sendInviteResult(inviteId, host, "error", "Player did not whitelist you", from, type);
            return;
        }
        if (!"call".equals(type) && !settings.acceptsInvite(from, requireLicensed, selfLicensed)) {
            sendInviteResult(inviteId, host, "error", "Invites are disabled or blocked", from, type);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Screen parent = minecraft.screen;
        minecraft.setScreen(new J4mcInvitePromptScreen(parent, from, host, type, () -> {
            sendInviteResult(inviteId, host, "accepted", "Accepted", from, type);
            joinInviteHostSoon(host);
        }, () -> {
            sendInviteResult(inviteId, host, "declined", "Declined", from, type);
        }, () -> {
            settings.addBlacklist(from);
            settings.save();
            sendInviteResult(inviteId, host, "blocked", "Blocked", from, type);
        }));
    }

    private void sendInviteResult(long inviteId, String host, String status, String message) {
        sendInviteResult(inviteId, host, status, message, "", "invite");
    }

    /**
     * Reports are dropped silently when no invite client exists; send failures appear in chat.
     */
    private void sendInviteResult(long inviteId, String host, String status, String message,
                                  String from, String type) {
        try {
            if (inviteClient != null) {
                inviteClient.sendResult(inviteId, host, status, message, from, type);
            }
        } catch (IOException exception) {
            chat("&bj4mc &7» &cInvite response failed: &f" + exception.getMessage());
        }
    }

    /**
     * On a remote server the player must confirm before the current connection is dropped. In
     * their own world the join is deferred until the world is saved and left. With no world loaded
     * it connects at once.
     */
    private void joinInviteHost(String host) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.getSingleplayerServer() == null) {
            minecraft.setScreen(new ConfirmScreen(
                    confirmed -> {
                        if (confirmed) {
                            beginPendingJoin(host);
                        } else {
                            minecraft.setScreen(null);
                        }
                    },
                    Component.literal("Join j4mc world?"),
                    Component.literal("You are currently connected to another server.")
            ));
            return;
        }

        if (minecraft.level != null) {
            beginPendingJoin(host);
            return;
        }

        connectToHost(host);
    }

    /**
     * Chooses the saving disconnect for an integrated server and the plain progress disconnect for
     * a remote one.
     */
    private void beginPendingJoin(String host) {
        Minecraft minecraft = Minecraft.getInstance();

        // The actual connect happens in tickPendingJoin once the current world is left
        pendingJoinHost = host;
        pendingJoinTicks = 0;
        if (minecraft.getSingleplayerServer() != null) {
            minecraft.disconnectWithSavingScreen();
        } else {
            minecraft.disconnectWithProgressScreen();
        }
    }

    /**
     * The connect screen returns to whatever screen was open, and the entry is labelled "j4mc
     * invite" rather than stored in the server list.
     */
    private void connectToHost(String host) {
        Minecraft minecraft = Minecraft.getInstance();
        Screen parent = minecraft.screen;
        ServerData data = new ServerData("j4mc invite", host, ServerData.Type.OTHER);
        ConnectScreen.startConnecting(parent, minecraft, ServerAddress.parseString(host), data, false, null);
    }

    /**
     * Waits 900 ms on a separate daemon thread, so the client thread is not blocked, then runs
     * joinInviteHost back on the client thread. Being interrupted cancels the join.
     */
    private void joinInviteHostSoon(String host) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(900);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
            Minecraft.getInstance().execute(() -> joinInviteHost(host));
        }, "j4mc invite join");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Decides, per join mode, whether a tunnelled player may stay. The whitelist sees the
     * lower-cased name plus whether the account is licensed, and invited status comes from
     * invitedPlayers.
     */
    private boolean isAllowedTunnelJoin(ServerPlayer player) {
        String name = player.getGameProfile().getName().toLowerCase();
        boolean licensed = isLicensed(player.getGameProfile().getName(), player.getUUID());
        return switch (settings.joinMode()) {
            case ANYONE_WITH_IP -> true;
            case WHITELIST_ONLY -> settings.whitelistAllows(name, licensed);
            case WHITELIST_AND_INVITED ->
                    settings.whitelistAllows(name, licensed) || invitedPlayers.contains(name);
            case INVITED_ONLY -> invitedPlayers.contains(name);
            case NOBODY -> false;
        };
    }

    private boolean isCurrentAccountLicensed() {
        Minecraft minecraft = Minecraft.getInstance();
        return isLicensed(minecraft.getUser().getName(), minecraft.getUser().getProfileId());
    }

    /**
     * A missing or malformed UUID text throws IllegalArgumentException and counts as unlicensed.
     */
    private static boolean isSenderLicensed(String name, String uuidText) {
        try {
            return isLicensed(name, UUID.fromString(uuidText));
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    // An account is treated as licensed when its UUID differs from the offline-mode UUID for its name
    private static boolean isLicensed(String name, UUID uuid) {
        // The offline UUID is the name-based (version 3) UUID of "OfflinePlayer:" plus the exact
        // name, so a different capitalisation gives a different UUID.
        return !uuid.equals(UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)
        ));
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Posts two lines: the address, where both the address and the copy label copy it to the
     * clipboard, and a clickable action that runs /j4mc invite, which onClientChat or the client
     * command handles.
     */
    private void chatAddress(String address) {
        MutableComponent line = Component.literal(colorize("&bj4mc &7» &f" + J4mcMessages.text("addressReady") + " "));
        line.append(copyComponent(address, "&a" + address));
        line.append(Component.literal(colorize(" &f[")));
        line.append(copyComponent(address, "&a" + J4mcMessages.text("copy")));
        line.append(Component.literal(colorize("&f]")));
        chatComponent(line);

        MutableComponent actions = Component.literal(colorize("&bj4mc &7» &f"));
        actions.append(runCommandComponent("/j4mc invite", "&a[Пригласить игрока]"));
        chatComponent(actions);
    }

    private static MutableComponent copyComponent(String address, String text) {
        return Component.literal(colorize(text)).withStyle(style ->
                style.withClickEvent(new ClickEvent.CopyToClipboard(address)));
    }

    private static MutableComponent runCommandComponent(String command, String text) {
        return Component.literal(colorize(text)).withStyle(style ->
                style.withClickEvent(new ClickEvent.RunCommand(command)));
    }

    private void chat(String text) {
        chatComponent(Component.literal(colorize(text)));
    }

    /**
     * Safe to call from any thread, because the message is added on the client thread; nothing is
     * posted before a Minecraft instance exists.
     */
    private void chatComponent(Component text) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        minecraft.execute(() -> minecraft.gui.getChat().addMessage(text));
    }

    /**
     * Turns every '&' into the section sign Minecraft uses for formatting codes, so "&a" becomes
     * green. A literal '&' in a player name or message is converted too.
     */
    private static String colorize(String text) {
        return text.replace('&', '§');
    }

    private static void sleepQuietly() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Mutable on purpose: ticksLeft is counted down in place by sendPendingJoinNotices while the
     * notice waits for a ping.
     */
    private static final class PendingJoinNotice {
        private final TunnelConnectionInfo info;
        private int ticksLeft;

        private PendingJoinNotice(TunnelConnectionInfo info, int ticksLeft) {
            this.info = info;
            this.ticksLeft = ticksLeft;
        }
    }
}
