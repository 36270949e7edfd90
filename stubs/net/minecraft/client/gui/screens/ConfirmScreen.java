/*
 * Stand-in for the game's (Minecraft's) confirm screen: Yes and No call the callback with true or
 * false, and closing it (Escape) answers No. The callback closes the screen.
 */
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Yes"), button -> this.callback.accept(true)).build());
        addRenderableWidget(Button.builder(Component.literal("No"), button -> this.callback.accept(false)).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(this.font, this.message.getString(), 0, 0, 0xFFFFFF, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        this.callback.accept(false);
    }
}
