// Stand-in for Minecraft's MessageSignature: the signature bytes of a chat message.
package net.minecraft.network.chat;

import java.util.Arrays;

public record MessageSignature(byte[] bytes) {
    @Override
    public boolean equals(Object other) {
        return other instanceof MessageSignature signature && Arrays.equals(bytes, signature.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
