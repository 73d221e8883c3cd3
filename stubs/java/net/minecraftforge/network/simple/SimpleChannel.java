// Stand-in for Forge's SimpleChannel: encodes a message with its registered encoder, decodes it on the other side and runs its handler there.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Registration<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();
    private final Map<Integer, Registration<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAcceptedVersions,
            Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public ResourceLocation getName() {
        return name;
    }

    /** Whether a peer reporting this version may connect. */
    public boolean accepts(String peerVersion, boolean peerIsServer) {
        return (peerIsServer ? clientAcceptedVersions : serverAcceptedVersions).test(peerVersion);
    }

    public String version() {
        return version.get();
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        if (byId.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate message id " + id + " on " + name);
        }
        Registration<M> registration = new Registration<>(id, encoder, decoder, handler, direction);
        byType.put(type, registration);
        byId.put(id, registration);
    }

    public boolean isRemotePresent(Connection connection) {
        return connection.hasClientChannel(name);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        target.connections().forEach(connection -> deliver(message, connection, NetworkDirection.PLAY_TO_CLIENT));
    }

    public void sendTo(Object message, Connection connection, NetworkDirection direction) {
        deliver(message, connection, direction);
    }

    /** Sends over the client's connection to the integrated server. */
    public void sendToServer(Object message) {
        var listener = net.minecraft.client.Minecraft.m_91087_().m_91403_();
        if (listener != null) {
            deliver(message, listener.m_104910_(), NetworkDirection.PLAY_TO_SERVER);
        }
    }

    /** Encodes, writes the id, reads it all back as the receiving side would, then handles it on that side's thread. */
    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, Connection connection, NetworkDirection direction) {
        if (!connection.m_129536_() || !connection.hasClientChannel(name)) {
            return;
        }
        Registration<M> registration = (Registration<M>) byType.get(message.getClass());
        if (registration == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.writeByte(registration.id());
        registration.encoder().accept(message, buffer);
        Registration<M> received = (Registration<M>) byId.get(buffer.readByte() & 0xFF);
        if (received.direction().isPresent() && received.direction().get() != direction) {
            return;
        }
        M decoded = received.decoder().apply(buffer);
        boolean toServer = direction == NetworkDirection.PLAY_TO_SERVER;
        NetworkEvent.Context context = new NetworkEvent.Context(direction, toServer ? connection.player() : null,
                toServer ? connection.serverThread() : connection.clientThread());
        // The handler runs at once on the sending thread, and only work given to enqueueWork
        // reaches the receiving side's executor, whereas Forge calls handlers on the receiving
        // connection's network thread.
        received.handler().accept(decoded, () -> context);
    }
}
