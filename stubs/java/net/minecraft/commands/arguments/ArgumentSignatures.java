// Stand-in for Minecraft's ArgumentSignatures: signatures of a command's signed arguments.
package net.minecraft.commands.arguments;

import java.util.List;

import net.minecraft.network.chat.MessageSignature;

public record ArgumentSignatures(List<Entry> entries) {
    // EMPTY
    public static final ArgumentSignatures f_240907_ = new ArgumentSignatures(List.of());

    public record Entry(String name, MessageSignature signature) {
    }
}
