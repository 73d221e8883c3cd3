// Stand-in for Forge's PacketDistributor: picks the connections a message goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player.f_8906_.f_9742_));
    private final Function<T, List<Connection>> targets;

    private PacketDistributor(Function<T, List<Connection>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        // Reads the supplier now, while Forge reads it only when the packet is sent.
        return new PacketTarget(targets.apply(input.get()));
    }

    public record PacketTarget(List<Connection> connections) {
    }
}
