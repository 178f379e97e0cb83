// Stand-in for Brigadier's CommandDispatcher (the library cannot be had here): parses a typed line against the tree and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs a line without its leading slash, e.g. "challenge select no_jumping"; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.trim();
        ArgumentBuilder<S, ?> node = root;
        Map<String, Object> arguments = new HashMap<>();
        // Words are split on runs of spaces, unlike Brigadier, which reads the line with a
        // StringReader. Quoted or greedy string arguments spanning several words therefore cannot
        // be parsed here.
        for (String word : line.isEmpty() ? new String[0] : line.split(" +")) {
            node = match(node.getArguments(), word, arguments, node == root);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException(() -> "Unknown or incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    // Literals win over arguments; otherwise the first argument whose type parses the word.
    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> children, String word, Map<String, Object> arguments,
                                        boolean atRoot) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                return child;
            }
        }
        CommandSyntaxException error = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                try {
                    arguments.put(argument.getName(), argument.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException e) {
                    if (error == null) {
                        error = e;
                    }
                }
            }
        }
        if (error != null) {
            throw error;
        }
        throw new CommandSyntaxException(() -> atRoot ? "Unknown or incomplete command" : "Incorrect argument for command");
    }
}
