/*
 * Stand-in for Forge, the game's mod loader: keeps the config screen that the mods list opens.
 */
package net.minecraftforge.common;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class MinecraftForge {
    private static volatile BiFunction<Minecraft, Screen, Screen> configScreen;

    public static void registerConfigScreen(BiFunction<Minecraft, Screen, Screen> factory) {
        configScreen = factory;
    }

    public static BiFunction<Minecraft, Screen, Screen> configScreen() {
        return configScreen;
    }
}
