/*
 * Stand-in for the game's (Minecraft's) chat: each message is one line on standard output, with
 * the click event of a part shown after its text.
 */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addMessage(Component message) {
        System.out.println("[chat] " + describe(message));
    }

    private static String describe(Component component) {
        StringBuilder line = new StringBuilder(component.getString());
        ClickEvent click = component.getStyle().getClickEvent();
        if (click instanceof ClickEvent.CopyToClipboard copy) {
            line.append("{copy ").append(copy.value()).append('}');
        } else if (click instanceof ClickEvent.RunCommand run) {
            line.append("{run ").append(run.command()).append('}');
        }
        for (Component sibling : component.getSiblings()) {
            line.append(describe(sibling));
        }
        return line.toString();
    }
}
