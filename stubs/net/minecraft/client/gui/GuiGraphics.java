/*
 * Stand-in for the game's (Minecraft's) drawing context: it draws no pixels and keeps the strings
 * drawn, so that a screen can be shown as text.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public final List<String> strings = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        this.strings.add(text);
    }
}
