// Stand-in for Minecraft's Connection: one player's link between the integrated server and its client.
package net.minecraft.network;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class Connection {
    private final Set<ResourceLocation> clientChannels;
    private final Executor clientThread;
    private final Executor serverThread;
    private final Consumer<Component> clientChat;
    private Consumer<Component> clientActionBar;
    private ServerPlayer player;
    private boolean connected = true;

    /**
     * clientChannels: the network channels the client registered; clientThread and serverThread
     * run work on each side; clientChat shows what the player is told.
     */
    public Connection(Set<ResourceLocation> clientChannels, Executor clientThread, Executor serverThread, Consumer<Component> clientChat) {
        this.clientChannels = clientChannels;
        this.clientThread = clientThread;
        this.serverThread = serverThread;
        this.clientChat = clientChat;
        this.clientActionBar = clientChat;
    }

    public boolean m_129536_() {
        return connected;
    }

    public void m_129507_(Component reason) {
        connected = false;
    }

    public boolean hasClientChannel(ResourceLocation channel) {
        return clientChannels.contains(channel);
    }

    public Executor clientThread() {
        return clientThread;
    }

    public Executor serverThread() {
        return serverThread;
    }

    public ServerPlayer player() {
        return player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public void tell(Component message) {
        clientThread.execute(() -> clientChat.accept(message));
    }

    /** Where the client shows action-bar messages; its chat unless set. */
    public void setActionBar(Consumer<Component> clientActionBar) {
        this.clientActionBar = clientActionBar;
    }

    public void tellActionBar(Component message) {
        clientThread.execute(() -> clientActionBar.accept(message));
    }
}
