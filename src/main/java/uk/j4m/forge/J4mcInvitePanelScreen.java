/*
 * A modal screen that collects a target string from a text box and a licensed-only flag from a
 * checkbox, passes both to the supplied callback, and returns to the parent screen. init places
 * the widgets and render draws the panel, title, host line, warning and target label. Both compute
 * the same panel geometry from the current screen size through J4mcUi, so the widgets line up with
 * what render draws. The short constructor supplies default labels and a fixed warning, while the
 * long one lets callers give every text. The game is not paused while the screen is open.
 */
package uk.j4m.forge;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class J4mcInvitePanelScreen extends Screen {
    private final Screen parent;
    private final String host;
    /**
     * Receives the edit box text exactly as typed, so it may be empty or untrimmed, plus the
     * checkbox state. It is called once per Send click.
     */
    private final BiConsumer<String, Boolean> sender;
    private final String title;
    private final String warning;
    private final String targetLabel;
    private final String licenseLabel;
    private final String sendLabel;
    /**
     * Created in init and read by the Send handler. They are null until init has run.
     */
    private EditBox target;
    private Checkbox requireLicensed;

    J4mcInvitePanelScreen(Screen parent, String host, BiConsumer<String, Boolean> sender) {
        this(parent, host, sender,
                "Invite to world",
                "\u041d\u0443\u0436\u043d\u0430 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u0432\u0435\u0440\u0441\u0438\u044f J4mc \u0438 \u0442\u0430 \u0436\u0435 \u0432\u0435\u0440\u0441\u0438\u044f Minecraft.",
                "Nickname or UUID",
                "Licensed account",
                "Send");
    }

    J4mcInvitePanelScreen(Screen parent, String host, BiConsumer<String, Boolean> sender, String title, String warning, String targetLabel, String licenseLabel, String sendLabel) {
        super(Component.literal("J4mc"));
        this.parent = parent;
        this.host = host;
        this.sender = sender;
        this.title = title;
        this.warning = warning;
        this.targetLabel = targetLabel;
        this.licenseLabel = licenseLabel;
        this.sendLabel = sendLabel;
    }

    @Override
    protected void init() {
        // The preferred width of 270 is clamped by J4mcUi.width. On a 300-wide screen it becomes
        // max(220, min(270, 252)) = 252. The height is fixed.
        int width = J4mcUi.width(this.width, 270);
        int height = 218;
        int left = J4mcUi.centeredX(this.width, width);
        int top = J4mcUi.modalY(this.height, height);
        // The box sits at top+108, just under the label that render draws at top+94. These offsets
        // must change together with render's.
        target = new EditBox(font, left + 14, top + 108, width - 28, 20, Component.literal(targetLabel));
        requireLicensed = Checkbox.builder(Component.literal(licenseLabel), font)
                .pos(left + 12, top + 136)
                .selected(false)
                .maxWidth(width - 24)
                .build();
        addRenderableWidget(target);
        addRenderableWidget(requireLicensed);
        // The callback runs before the switch back to the parent screen.
        addRenderableWidget(Button.builder(Component.literal(sendLabel), b -> {
            sender.accept(target.getValue(), requireLicensed.selected());
            minecraft.setScreen(parent);
        }).bounds(left + 14, top + 174, (width - 36) / 2, 22).build());
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> minecraft.setScreen(parent))
                .bounds(left + 22 + (width - 36) / 2, top + 174, (width - 36) / 2, 22).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Uses the same constants as init, so the background stays aligned with the widgets;
        // change both together.
        int width = J4mcUi.width(this.width, 270);
        int height = 218;
        int left = J4mcUi.centeredX(this.width, width);
        int top = J4mcUi.modalY(this.height, height);
        // The panel is filled first, then a 3 px accent strip along its top. super.render comes
        // last so the widgets draw over the panel.
        graphics.fill(left, top, left + width, top + height, 0xF0101728);
        graphics.fill(left, top, left + width, top + 3, 0xFF26D7D0);
        J4mcUi.drawText(graphics, font, title, left + 14, top + 12, 0xEAFBFF);
        J4mcUi.drawText(graphics, font, host, left + 14, top + 28, 0x78F5DD);
        // The returned height is not used. Starting at top+48 with 10 px lines, four lines end at
        // top+88, before the target label at top+94.
        J4mcUi.drawWrapped(graphics, font, warning, left + 14, top + 48, width - 28, 0xA8B8C8, 10);
        J4mcUi.drawText(graphics, font, targetLabel, left + 14, top + 94, 0xD8E6F2);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
