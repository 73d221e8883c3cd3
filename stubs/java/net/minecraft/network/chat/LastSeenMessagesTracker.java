// Stand-in for Minecraft's LastSeenMessagesTracker: a ring of the last chat messages the client saw.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public class LastSeenMessagesTracker {
    private final MessageSignature[] trackedMessages;
    private int tail;
    private int offset;
    private MessageSignature lastTrackedMessage;

    public LastSeenMessagesTracker(int capacity) {
        trackedMessages = new MessageSignature[capacity];
    }

    // generateAndApplyUpdate
    public Update m_246442_() {
        // Nothing ever writes trackedMessages or offset here, so every update has offset 0 and
        // nothing acknowledged, unlike the game, which tracks received messages.
        int currentOffset = offset;
        offset = 0;
        BitSet acknowledged = new BitSet(trackedMessages.length);
        List<MessageSignature> seen = new ArrayList<>(trackedMessages.length);
        for (int i = 0; i < trackedMessages.length; i++) {
            MessageSignature signature = trackedMessages[(tail + i) % trackedMessages.length];
            if (signature != null) {
                acknowledged.set(i);
                seen.add(signature);
            }
        }
        return new Update(new LastSeenMessages(List.copyOf(seen)), new LastSeenMessages.Update(currentOffset, acknowledged));
    }

    public record Update(LastSeenMessages lastSeen, LastSeenMessages.Update f_244473_) {
    }
}
