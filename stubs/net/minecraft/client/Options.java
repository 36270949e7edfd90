/*
 * Stand-in for the game's (Minecraft's) options: only the language.
 */
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
}
