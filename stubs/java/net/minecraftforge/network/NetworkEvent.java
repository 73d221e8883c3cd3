// Stand-in for Forge's NetworkEvent with its Context.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final Executor thread;
        private boolean packetHandled;

        /** thread runs work on the receiving side; sender is the player who sent a message to the server. */
        public Context(NetworkDirection direction, ServerPlayer sender, Executor thread) {
            this.direction = direction;
            this.sender = sender;
            this.thread = thread;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return CompletableFuture.runAsync(work, thread);
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }

    }
}
