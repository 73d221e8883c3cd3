// Stand-in for Forge's NetworkRegistry: creates channels and version predicates.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    /** The version a peer reports when it lacks the channel. */
    public static final String ABSENT = "ABSENT \uD83E\uDD14";

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        return new SimpleChannel(name, version, clientAcceptedVersions, serverAcceptedVersions);
    }

    public static Predicate<String> acceptMissingOr(Predicate<String> accepted) {
        return version -> ABSENT.equals(version) || accepted.test(version);
    }
}
