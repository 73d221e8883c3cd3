// Stand-in for Minecraft's LastSeenMessages: the signatures of chat messages a client has seen.
package net.minecraft.network.chat;

import java.util.BitSet;
import java.util.List;

public record LastSeenMessages(List<MessageSignature> entries) {
    // What a client acknowledges: how many messages arrived since the last update, and which of
    // the tracked ones it has seen.
    public record Update(int offset, BitSet acknowledged) {
    }
}
