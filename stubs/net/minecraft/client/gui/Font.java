/*
 * Stand-in for the game's (Minecraft's) font: every character is 6 pixels wide.
 */
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }
}
