/*
 * Stand-in for the game's launcher (Minecraft with Forge), which can't be had here: it starts the
 * stand-in game for one account, constructs the mod as Forge does for its @Mod class, and drives
 * the game from console lines (see README). Run with -Djdk.net.hosts.file=stubs/hosts.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import uk.j4m.forge.J4mcForgeMod;

public final class Client {
    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();

    private Client() {
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        String name = option(args, "--username", "player");
        start(name, new File(option(args, "--gameDir", "run/" + name)), option(args, "--lang", "en_us"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.isBlank()) {
                run(line.trim());
            }
        }
        System.exit(0);
    }

    private static String option(String[] args, String name, String fallback) {
        for (int index = 0; index + 1 < args.length; index++) {
            if (args[index].equals(name)) {
                return args[index + 1];
            }
        }
        return fallback;
    }

    /** Sets up the game for the account and loads the mod, as the game and Forge do. */
    public static void start(String name, File gameDirectory, String languageCode) {
        new Minecraft(name, gameDirectory, languageCode);
        new J4mcForgeMod();
        // The command event is posted once, at start, while Forge posts it each time the player
        // joins a world.
        RegisterClientCommandsEvent.BUS.post(new RegisterClientCommandsEvent(COMMANDS));
    }

    /** Runs one console line on the client thread and waits for it. */
    public static void run(String line) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Minecraft.getInstance().execute(() -> {
            try {
                handle(line);
            } catch (Exception error) {
                System.out.println("[client] " + error.getMessage());
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    private static void handle(String line) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        String word = line.split(" ", 2)[0];
        String rest = line.substring(word.length()).trim();
        Screen screen = minecraft.screen;
        switch (word) {
            case "world" -> minecraft.enterWorld();
            case "lan" -> minecraft.enterWorld().publishServer(rest.isEmpty() ? 0 : Integer.parseInt(rest));
            case "connect" -> ConnectScreen.startConnecting(screen, minecraft, ServerAddress.parseString(rest),
                    new ServerData(rest, rest, ServerData.Type.OTHER), false, null);
            case "leave" -> minecraft.disconnectWithSavingScreen();
            case "esc" -> {
                if (screen == null) {
                    minecraft.setScreen(new PauseScreen());
                } else {
                    screen.onClose();
                }
            }
            case "mods" -> minecraft.setScreen(MinecraftForge.configScreen().apply(minecraft, screen));
            case "look" -> look(screen);
            case "click" -> widget(screen, rest).onPress();
            case "type" -> ((EditBox) widget(screen, null)).setValue(rest);
            default -> chat(minecraft, line);
        }
    }

    private static void look(Screen screen) {
        if (screen == null) {
            System.out.println("[look] no screen");
            return;
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        System.out.println("[look] " + screen.getTitle().getString());
        for (String text : graphics.strings) {
            System.out.println("[look]   " + text);
        }
    }

    /** The first widget of the screen whose label starts with the text, or its text box for null. */
    private static AbstractWidget widget(Screen screen, String label) {
        if (screen != null) {
            for (AbstractWidget widget : screen.children()) {
                if (label == null ? widget instanceof EditBox : widget.getMessage().getString().startsWith(label)) {
                    return widget;
                }
            }
        }
        throw new IllegalArgumentException("No such widget on the screen: " + (label == null ? "text box" : label));
    }

    private static void chat(Minecraft minecraft, String line) {
        // Slash lines go only to the client command dispatcher, and a line it can't parse shows
        // its error in chat, where the game would send a command that isn't a client command on to
        // the server. Plain text that no chat listener cancels is only added to the local chat and
        // is not sent anywhere.
        if (line.startsWith("/")) {
            try {
                COMMANDS.execute(line.substring(1), new CommandSourceStack());
            } catch (CommandSyntaxException error) {
                minecraft.gui.getChat().addMessage(Component.literal(error.getMessage()));
            }
        } else if (!ClientChatEvent.BUS.post(new ClientChatEvent(line))) {
            minecraft.gui.getChat().addMessage(Component.literal("<" + minecraft.getUser().getName() + "> " + line));
        }
    }
}
