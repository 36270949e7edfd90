/*
 * Layout and text helpers shared by the panels: width clamping, centring with minimum margins, and
 * word wrapping. The wrapping helper draws line by line and reports the height used, so callers
 * can stack content below it. wrap breaks on single spaces and hands words wider than the limit to
 * splitLongWord, which breaks them by character.
 */
package uk.j4m.forge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

final class J4mcUi {
    private J4mcUi() {}

    static int width(int screenWidth, int preferred) {
        // The preferred width is capped at screenWidth-48 but never drops below 220. A 300-wide
        // screen gives 252; a 200-wide screen gives 220, wider than the space available.
        return Math.max(220, Math.min(preferred, screenWidth - 48));
    }

    static int centeredX(int screenWidth, int panelWidth) {
        // The panel never starts left of x=12.
        return Math.max(12, screenWidth / 2 - panelWidth / 2);
    }

    static int modalY(int screenHeight, int panelHeight) {
        return Math.max(12, screenHeight / 2 - panelHeight / 2);
    }

    static int drawWrapped(GuiGraphics graphics, Font font, String text, int x, int y, int maxWidth, int color, int lineHeight) {
        List<String> lines = wrap(font, text, maxWidth);
        int height = 0;
        for (String line : lines) {
            drawText(graphics, font, line, x, y + height, color);
            height += lineHeight;
        }
        // Returns the number of lines times lineHeight. wrap always yields at least one line, so
        // even empty text reports one lineHeight.
        return height;
    }

    static void drawText(GuiGraphics graphics, Font font, String text, int x, int y, int color) {
        graphics.drawString(font, text, x, y, color, false);
    }

    static List<String> wrap(Font font, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // Greedy wrapping: the word joins the current line if the result fits; otherwise the
            // line is flushed and the word starts a new one.
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (font.width(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (font.width(word) <= maxWidth) {
                    line.append(word);
                } else {
                    splitLongWord(font, word, maxWidth, lines, line);
                }
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        // Empty text splits into one empty word, and that never adds a line. This fallback
        // guarantees one empty line instead.
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    private static void splitLongWord(Font font, String word, int maxWidth, List<String> lines, StringBuilder line) {
        StringBuilder chunk = new StringBuilder();
        for (int index = 0; index < word.length(); index++) {
            // A character is added whenever it fits or the chunk is empty, so a single over-wide
            // character still makes progress. Full chunks become lines, and the last partial chunk
            // stays in line so following words can join it.
            if (font.width(chunk.toString() + word.charAt(index)) > maxWidth && chunk.length() != 0) {
                lines.add(chunk.toString());
                chunk.setLength(0);
                chunk.append(word.charAt(index));
            } else chunk.append(word.charAt(index));
        }
        line.append(chunk);
    }
}
