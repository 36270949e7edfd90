/*
 * Stand-in for the game's (Minecraft's) checkbox: pressing it toggles it.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private boolean selected;

    private Checkbox(Component message, boolean selected) {
        super(message);
        this.selected = selected;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message);
    }

    public boolean selected() {
        return this.selected;
    }

    @Override
    public void onPress() {
        this.selected = !this.selected;
    }

    @Override
    protected String text() {
        return (this.selected ? "[x] " : "[ ] ") + getMessage().getString();
    }

    public static class Builder {
        private final Component message;
        private boolean selected;

        private Builder(Component message) {
            this.message = message;
        }

        /**
         * Ignored here; the game's builder positions the checkbox.
         */
        public Builder pos(int x, int y) {
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        /**
         * Ignored here; the game's builder limits the checkbox's width with it.
         */
        public Builder maxWidth(int maxWidth) {
            return this;
        }

        public Checkbox build() {
            return new Checkbox(this.message, this.selected);
        }
    }
}
