// Stand-in for brigadier's CommandDispatcher: parses a line word by word along literal nodes and runs the last node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        LiteralArgumentBuilder<S> existing = roots.get(command.getLiteral());
        if (existing == null) {
            roots.put(command.getLiteral(), command);
            return command;
        }
        if (command.getCommand() != null) {
            existing.executes(command.getCommand());
        }
        existing.requires(command.getRequirement());
        command.getChildren().values().forEach(existing::then);
        return existing;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Matches literal words only; brigadier also parses argument nodes.
        String[] words = input.trim().split(" +");
        Map<String, LiteralArgumentBuilder<S>> candidates = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : words) {
            LiteralArgumentBuilder<S> next = candidates.get(word);
            if (next == null || !next.getRequirement().test(source)) {
                throw new CommandSyntaxException(node == null ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command", true);
            }
            node = next;
            candidates = next.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        }
        // The context carries only the source and the raw input, with no parsed arguments.
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
