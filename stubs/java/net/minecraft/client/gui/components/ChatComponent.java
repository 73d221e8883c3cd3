// Stand-in for Minecraft's ChatComponent: the chat messages the player has been shown.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private Consumer<Component> listener;

    // addMessage
    public void m_93785_(Component message) {
        messages.add(message);
        if (listener != null) {
            listener.accept(message);
        }
    }

    public List<Component> messages() {
        return List.copyOf(messages);
    }

    // The host's hook: called with every message added, e.g. to print it.
    public void setListener(Consumer<Component> listener) {
        this.listener = listener;
    }
}
