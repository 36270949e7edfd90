/*
 * Stand-in for the game's (Minecraft's) text style: only its click event.
 */
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final ClickEvent clickEvent;

    private Style(ClickEvent clickEvent) {
        this.clickEvent = clickEvent;
    }

    public ClickEvent getClickEvent() {
        return this.clickEvent;
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(clickEvent);
    }
}
