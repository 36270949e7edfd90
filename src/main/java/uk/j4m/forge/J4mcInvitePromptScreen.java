/*
 * An incoming-invite dialog with Accept, Decline and Block buttons. Each button runs its callback
 * and returns to the parent screen. tick returns to the parent without running any callback once
 * 15 seconds have passed since the screen was constructed. The type string chooses the heading and
 * sentence: "call" gives the server-call wording, and anything else, including a null type, gives
 * the world-invite wording. init and render compute the same layout through J4mcUi.
 */
package uk.j4m.forge;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class J4mcInvitePromptScreen extends Screen {
    private final Screen parent;
    private final String from;
    private final String host;
    private final String type;
    private final Runnable accept;
    private final Runnable decline;
    private final Runnable block;
    /**
     * Set at construction rather than in init, so rebuilding the widgets does not restart the
     * timeout.
     */
    private final long createdAt = System.currentTimeMillis();

    J4mcInvitePromptScreen(Screen parent, String from, String host, String type, Runnable accept, Runnable decline, Runnable block) {
        super(Component.literal("J4mc invite"));
        this.parent = parent;
        this.from = from;
        this.host = host;
        // A null type becomes "invite". render only tests for "call".
        this.type = type == null ? "invite" : type;
        this.accept = accept;
        this.decline = decline;
        this.block = block;
    }

    @Override
    protected void init() {
        int width = J4mcUi.width(this.width, 268);
        int height = 148;
        int left = J4mcUi.centeredX(this.width, width);
        int top = J4mcUi.modalY(this.height, height);
        // The three buttons share width-56. At width 268 each is 70 wide, placed at left+14,
        // left+92 and left+170 with 8 px gaps.
        int button = (width - 56) / 3;
        // Accept returns to the parent before running its callback, unlike Decline and Block. Any
        // screen that the accept callback opens therefore stays open.
        addRenderableWidget(Button.builder(Component.literal("Accept"), b -> {
                    minecraft.setScreen(parent);
                    accept.run();
                })
                .bounds(left + 14, top + 110, button, 22)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Decline"), b -> {
                    decline.run();
                    minecraft.setScreen(parent);
                })
                .bounds(left + 22 + button, top + 110, button, 22)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Block"), b -> {
                    block.run();
                    minecraft.setScreen(parent);
                })
                .bounds(left + 30 + button * 2, top + 110, button, 22)
                .build());
    }

    @Override
    public void tick() {
        // Measured in wall-clock milliseconds and checked on every tick. A timeout runs none of
        // the three callbacks.
        if (System.currentTimeMillis() - createdAt > 15000L) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int width = J4mcUi.width(this.width, 268);
        int height = 148;
        int left = J4mcUi.centeredX(this.width, width);
        int top = J4mcUi.modalY(this.height, height);
        graphics.fill(left, top, left + width, top + height, 0xF0101728);
        graphics.fill(left, top, left + width, top + 3, 0xFF78F5DD);
        boolean call = "call".equals(type);
        J4mcUi.drawText(graphics, font, call ? "Server call" : "World invite", left + 14, top + 12, 0xEAFBFF);
        // drawWrapped returns the height of the wrapped sentence, and the host line and note are
        // pushed down by that amount. With one line, the host is drawn at top+48 and the note at
        // top+70.
        int drawn = J4mcUi.drawWrapped(graphics, font, from + (call ? " \u0437\u043e\u0432\u0435\u0442 \u0432\u0430\u0441 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440" : " invites you to join"), left + 14, top + 34, width - 28, 0xD8E6F2, 10);
        J4mcUi.drawText(graphics, font, host, left + 14, top + 38 + drawn, 0x78F5DD);
        // This fixed text has to match the 15000 ms limit checked in tick.
        J4mcUi.drawWrapped(graphics, font, "Closes in 15 seconds.", left + 14, top + 60 + drawn, width - 28, 0xA8B8C8, 10);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
