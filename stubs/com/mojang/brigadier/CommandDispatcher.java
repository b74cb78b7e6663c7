// Stand-in for Brigadier's CommandDispatcher: registers literal trees and parses + runs a typed command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Command<S> command = match(root, reader, new LinkedHashMap<>(), source);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(lastContext);
    }

    private CommandContext<S> lastContext;

    /** Depth-first walk: each child consumes one token (literal or parsed argument); backtracks on failure. */
    private Command<S> match(CommandNode<S> node, StringReader reader, Map<String, Object> args, S source) {
        // In this stub the children are tried in the order getChildren gives them, and the first
        // path that ends at a command wins; Brigadier instead weighs every parse, and when a
        // literal child matches the token it tries only that literal, not the argument siblings.
        for (CommandNode<S> child : node.getChildren()) {
            int start = reader.getCursor();
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            try {
                if (child.getType() == null) {
                    if (!reader.readUnquotedString().equals(child.getName())) throw new CommandSyntaxException("literal");
                } else {
                    childArgs.put(child.getName(), child.getType().parse(reader));
                }
                if (!reader.canRead()) {
                    if (child.getCommand() != null) {
                        lastContext = new CommandContext<>(source, childArgs);
                        return child.getCommand();
                    }
                } else if (reader.peek() == ' ') {
                    reader.skip();
                    Command<S> found = match(child, reader, childArgs, source);
                    if (found != null) return found;
                }
            } catch (CommandSyntaxException ignored) {
            }
            reader.setCursor(start);
        }
        return null;
    }
}
