/*
 * Stand-in for the game's (Minecraft's) chat text. The stand-in shows no colours: the text it
 * gives has its § formatting codes removed.
 */
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** This part's own text, without its siblings. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();
}
