// Stand-in for Minecraft's ServerboundChatCommandPacket: a command the client sends to the server.
package net.minecraft.network.protocol.game;

import java.time.Instant;

import net.minecraft.commands.arguments.ArgumentSignatures;
import net.minecraft.network.chat.LastSeenMessages;

public record ServerboundChatCommandPacket(
        String command,
        Instant timeStamp,
        long salt,
        ArgumentSignatures argumentSignatures,
        LastSeenMessages.Update lastSeenMessages) {
}
