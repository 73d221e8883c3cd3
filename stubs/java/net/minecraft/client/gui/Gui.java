// Stand-in for Minecraft's Gui (the in-game HUD): the chat and the action-bar message.
package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;
    private Consumer<Component> overlayListener;

    // getChat
    public ChatComponent m_93076_() {
        return chat;
    }

    // setOverlayMessage
    public void m_93063_(Component message, boolean animateColor) {
        overlayMessage = message;
        if (overlayListener != null) {
            overlayListener.accept(message);
        }
    }

    public Component overlayMessage() {
        return overlayMessage;
    }

    // The host's hook: called with every action-bar message, e.g. to print it.
    public void setOverlayListener(Consumer<Component> listener) {
        overlayListener = listener;
    }
}
