/*
 * Stand-in for the game's (Minecraft's) text box.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";

    /**
     * Unlike the game's, drops the font, position and size.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(message);
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    protected String text() {
        return getMessage().getString() + ": [" + this.value + "]";
    }
}
