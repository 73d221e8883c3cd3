// Stand-in for Minecraft's ClientPacketListener: the client's side of the connection; packets go to a sink the host sets.
package net.minecraft.client.multiplayer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.ArgumentSignatures;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.LastSeenMessagesTracker;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;

public class ClientPacketListener {
    private final Connection connection;
    private final LastSeenMessagesTracker lastSeenMessages = new LastSeenMessagesTracker(20);
    private final List<Object> pending = new ArrayList<>();
    private Consumer<Object> sink;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    // getConnection
    public Connection m_104910_() {
        return connection;
    }

    // send: hands the packet to the sink; packets sent before a sink is set wait for it
    public void m_104955_(Object packet) {
        if (sink == null) {
            pending.add(packet);
            return;
        }
        sink.accept(packet);
    }

    // Sends a command typed in chat (without the slash), unsigned, as the game's sendCommand does.
    public void sendCommand(String command) {
        m_104955_(new ServerboundChatCommandPacket(command, Instant.now(), ThreadLocalRandom.current().nextLong(),
                ArgumentSignatures.f_240907_, lastSeenMessages.m_246442_().f_244473_()));
    }

    // The host's hook: where sent packets go (the integrated server's side of the connection).
    public void setPacketSink(Consumer<Object> sink) {
        this.sink = sink;
        if (sink != null) {
            List<Object> waiting = List.copyOf(pending);
            pending.clear();
            waiting.forEach(sink);
        }
    }
}
