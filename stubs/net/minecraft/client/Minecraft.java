/*
 * Stand-in for the game (Minecraft), which can't be had here: the client with one account, one
 * client thread, the open screen, chat, and a singleplayer world or a server connection, so that
 * the mod runs for real. Only what the mod and the console launcher (standin.Client) call.
 */
package net.minecraft.client;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraftforge.client.event.ScreenEvent;

public class Minecraft {
    private static final long TICK_NANOS = 50_000_000L;
    private static volatile Minecraft instance;

    public volatile Screen screen;
    /** The stand-in keeps no world, only whether there is one. */
    public volatile Object level;
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final File gameDirectory;
    public final Font font = new Font();
    private final User user;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile IntegratedServer singleplayerServer;
    private volatile ServerData currentServer;
    private volatile Socket serverConnection;

    /** A client that has not signed in to an account service: its id is the offline id of its name. */
    public Minecraft(String name, File gameDirectory, String languageCode) {
        this.user = new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.gameDirectory = gameDirectory;
        this.options.languageCode = languageCode;
        instance = this;
        Thread thread = new Thread(this::runClientThread, "Client thread");
        thread.setDaemon(true);
        thread.start();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return this.user;
    }

    /** Queues the task for the client thread, which runs the tasks in order. */
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    private void runClientThread() {
        long nextTick = System.nanoTime();
        while (true) {
            try {
                Runnable task = this.tasks.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (task != null) {
                    task.run();
                }
                if (System.nanoTime() - nextTick >= 0) {
                    nextTick = System.nanoTime() + TICK_NANOS;
                    Screen open = this.screen;
                    if (open != null) {
                        open.tick();
                    }
                }
            } catch (InterruptedException exception) {
                return;
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    public void setScreen(Screen next) {
        this.screen = next;
        if (next == null) {
            System.out.println("[screen] none");
            return;
        }
        next.init(this, 427, 240);
        System.out.println("[screen] " + next.getTitle().getString());
        ScreenEvent.Init.Post.BUS.post(new ScreenEvent.Init.Post(next));
    }

    public IntegratedServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return this.currentServer;
    }

    /** Enters a singleplayer world, leaving a server first. */
    public IntegratedServer enterWorld() {
        if (this.singleplayerServer == null) {
            leave();
            this.singleplayerServer = new IntegratedServer(new GameProfile(this.user.getProfileId(), this.user.getName()));
            this.level = this.singleplayerServer;
            System.out.println("[client] Entered a singleplayer world");
        }
        return this.singleplayerServer;
    }

    public void disconnectWithSavingScreen() {
        leave();
        setScreen(null);
    }

    public void disconnectWithProgressScreen() {
        leave();
        setScreen(null);
    }

    private void leave() {
        IntegratedServer server = this.singleplayerServer;
        Socket connection = this.serverConnection;
        this.singleplayerServer = null;
        this.serverConnection = null;
        this.currentServer = null;
        this.level = null;
        if (server != null) {
            server.halt();
        }
        Connection.closeQuietly(connection);
    }

    /**
     * Joins a server on a thread of its own: handshake and login start, then the client is on the
     * server until the server ends the connection.
     */
    public void connect(ServerAddress address, ServerData data) {
        Thread thread = new Thread(() -> {
            Socket socket = new Socket();
            boolean joined = false;
            try {
                socket.connect(new InetSocketAddress(resolve(address.getHost()), address.getPort()), 10_000);
                DataInputStream input = new DataInputStream(socket.getInputStream());
                Connection.writeHandshake(socket.getOutputStream(), address.getHost(), address.getPort());
                Connection.writeLogin(socket.getOutputStream(), this.user.getName(), this.user.getProfileId());
                Connection.readPacket(input);
                joined = true;
                execute(() -> {
                    leave();
                    this.serverConnection = socket;
                    this.currentServer = data;
                    this.level = data;
                    System.out.println("[client] Connected to " + data.ip);
                });
                while (input.read() >= 0) {
                    // the stand-in plays nothing; it stays until the server ends the connection
                }
            } catch (IOException error) {
                if (!joined) {
                    System.out.println("[client] Failed to connect: " + (error.getMessage() == null ? "connection closed" : error.getMessage()));
                }
            } finally {
                Connection.closeQuietly(socket);
                if (joined) {
                    execute(() -> {
                        if (this.serverConnection == socket) {
                            leave();
                        }
                        System.out.println("[client] Disconnected");
                    });
                }
            }
        }, "Server connector");
        thread.setDaemon(true);
        thread.start();
    }

    /** A name with no entry of its own is looked up through its parent domain, as a wildcard record would be. */
    private static InetAddress resolve(String host) throws UnknownHostException {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException error) {
            int dot = host.indexOf('.');
            if (dot < 0 || host.indexOf('.', dot + 1) < 0) {
                throw error;
            }
            return resolve(host.substring(dot + 1));
        }
    }
}
