// Stand-in for Brigadier's CommandDispatcher: keeps the registered command trees and runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns nothing here, unlike Brigadier, which returns the built node; a repeated literal
     * becomes a second root instead of being merged.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Parses the line word by word through the nodes that the source may use, and runs the
     * command of the node where the line ends.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = find(roots, new StringReader(input), source, arguments);
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> find(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> node : nodes) {
            reader.setCursor(start);
            if (!node.getRequirement().test(source) || !node.parse(reader, arguments)) {
                continue;
            }
            if (!reader.canRead()) {
                return node.getCommand();
            }
            if (reader.peek() == ' ') {
                reader.skip();
                Command<S> command = find(node.getArguments(), reader, source, arguments);
                if (command != null) {
                    return command;
                }
            }
        }
        return null;
    }
}
