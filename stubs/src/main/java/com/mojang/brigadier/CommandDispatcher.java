// Stand-in for Brigadier, written for this project: a small working command dispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the input through the tree (literals before arguments, first full match wins) and runs its command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<String> errors = new ArrayList<>();
        Command<S> command = parse(root, input, 0, source, arguments, errors);
        if (command == null) {
            throw new CommandSyntaxException(errors.isEmpty() ? "Unknown or incomplete command: " + input : errors.get(0) + ": " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> parse(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments, List<String> errors) {
        if (cursor >= input.length()) {
            if (node.getCommand() == null) errors.add(0, "Unknown or incomplete command");
            return node.getCommand();
        }
        List<CommandNode<S>> children = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode) children.add(child);
        for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) children.add(child);
        // Children are tried literals first, then arguments, each in insertion order, and the
        // first path that reaches a command wins. Brigadier instead tries only the literal whose
        // name matches the next word when there is one, otherwise the arguments, and then picks
        // among all the parses it got.
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException e) {
                errors.add(e.getMessage());
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') {
                errors.add("Incorrect argument for command");
                continue;
            }
            int next = reader.canRead() ? reader.getCursor() + 1 : reader.getCursor();
            if (next == input.length() && reader.canRead()) continue;
            Map<String, Object> childArguments = new HashMap<>(arguments);
            if (!(child instanceof LiteralCommandNode)) childArguments.put(child.getName(), value);
            Command<S> found = parse(child, input, next, source, childArguments, errors);
            if (found != null) {
                arguments.putAll(childArguments);
                return found;
            }
        }
        if (errors.isEmpty()) errors.add(node == root ? "Unknown command" : "Incorrect argument for command");
        return null;
    }
}
