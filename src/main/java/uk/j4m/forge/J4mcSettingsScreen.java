/*
 * An editor for a shared J4mcInviteSettings instance. Two buttons cycle the invite and join modes.
 * A name box with a licence checkbox feeds add and remove buttons for the blacklist and whitelist,
 * and Done returns to the parent. The mode buttons open a fresh instance so the labels built in
 * init show the new mode. The list buttons change the settings and save, and render reads the
 * counts every frame.
 */
package uk.j4m.forge;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class J4mcSettingsScreen extends Screen {
    private final Screen parent;
    private final J4mcInviteSettings settings;
    private EditBox name;
    private Checkbox licensedWhitelist;

    J4mcSettingsScreen(Screen parent, J4mcInviteSettings settings) {
        super(Component.literal("J4mc Settings"));
        this.parent = parent;
        this.settings = settings;
    }

    @Override
    protected void init() {
        int panelWidth = J4mcUi.width(width, 360);
        int left = J4mcUi.centeredX(width, panelWidth);
        // Centres the 280 px panel but never starts above y=18. On a 240-tall screen, 120-148 =
        // -28, so top becomes 18.
        int top = Math.max(18, height / 2 - 148);
        // At panel width 360, inner is 328. The name box is then 224 wide and the checkbox sits at
        // left+256, beside it.
        int inner = panelWidth - 32;
        name = new EditBox(font, left + 16, top + 126, inner - 104, 22, Component.literal("Player"));
        licensedWhitelist = Checkbox.builder(Component.literal("License"), font)
                .pos(left + panelWidth - 104, top + 126)
                .selected(false)
                .maxWidth(88)
                .build();
        addRenderableWidget(name);
        addRenderableWidget(licensedWhitelist);
        addRenderableWidget(Button.builder(Component.literal("Invite mode: " + label(settings.inviteMode())), b -> {
                    settings.nextInviteMode();
                    // Opening a new instance rebuilds the mode labels. Any name typed in the box
                    // is lost.
                    minecraft.setScreen(new J4mcSettingsScreen(parent, settings));
                })
                .bounds(left + 16, top + 42, inner, 24)
                .build());
        addRenderableWidget(Button.builder(Component.literal("World access: " + label(settings.joinMode())), b -> {
                    settings.nextJoinMode();
                    minecraft.setScreen(new J4mcSettingsScreen(parent, settings));
                })
                .bounds(left + 16, top + 74, inner, 24)
                .build());
        // The add methods do not save, hence the explicit save. The remove methods already save
        // internally, so their extra save rewrites the same content.
        addRenderableWidget(Button.builder(Component.literal("Add blacklist"), b -> { settings.addBlacklist(name.getValue()); settings.save(); })
                .bounds(left + 16, top + 156, (inner - 8) / 2, 24)
                .build());
        // Adding a name that is already whitelisted with the box unticked removes its licence
        // requirement.
        addRenderableWidget(Button.builder(Component.literal("Add whitelist"), b -> { settings.addWhitelist(name.getValue(), licensedWhitelist.selected()); settings.save(); })
                .bounds(left + 24 + (inner - 8) / 2, top + 156, (inner - 8) / 2, 24)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Remove blacklist"), b -> { settings.removeBlacklist(name.getValue()); settings.save(); })
                .bounds(left + 16, top + 188, (inner - 8) / 2, 24)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Remove whitelist"), b -> { settings.removeWhitelist(name.getValue()); settings.save(); })
                .bounds(left + 24 + (inner - 8) / 2, top + 188, (inner - 8) / 2, 24)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
                    minecraft.setScreen(parent);
                })
                .bounds(left + 16, top + 236, inner, 24)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = J4mcUi.width(width, 360);
        int left = J4mcUi.centeredX(width, panelWidth);
        int top = Math.max(18, height / 2 - 148);
        graphics.fill(left, top, left + panelWidth, top + 280, 0xF0101728);
        graphics.fill(left, top, left + panelWidth, top + 3, 0xFF26D7D0);
        J4mcUi.drawText(graphics, font, "J4mc Settings", left + 16, top + 16, 0xEAFBFF);
        // Counts are read live on every frame, so they update after list changes without a
        // rebuild.
        J4mcUi.drawWrapped(graphics, font, "Blacklisted: " + settings.blacklist().size() + "   Whitelisted: " + settings.whitelist().size(), left + 16, top + 108, panelWidth - 32, 0xA8B8C8, 11);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * For example, ALL_EXCEPT_BLACKLIST becomes "all except blacklist". toLowerCase here uses the
     * default locale.
     */
    private static String label(Enum<?> value) { return value.name().toLowerCase().replace('_', ' '); }
}
