/*
 * Stand-in for the game's (Minecraft's) widget: a label that draws as text and can be pressed.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private final Component message;

    protected AbstractWidget(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return this.message;
    }

    public void onPress() {
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(null, text(), 0, 0, 0xFFFFFF, false);
    }

    protected abstract String text();
}
