/*
 * Walks the input word by word from the root, where a matching literal child wins, or else the
 * first argument child that parses up to a space or the end. It then runs the final node's
 * command. Brigadier itself tries every argument child and keeps the best parse.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input and runs commands. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandDispatcher() {
    }

    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (true) {
            while (reader.canRead() && reader.peek() == ' ') reader.skip();
            if (!reader.canRead()) break;
            int start = reader.getCursor();
            CommandNode<S> next = findLiteral(node, reader.readUnquotedString(), source);
            if (next == null) reader.setCursor(start);
            CommandSyntaxException error = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (next != null) break;
                if (child.isLiteral() || !child.canUse(source)) continue;
                try {
                    Object value = child.getType().parse(reader);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        arguments.put(child.getName(), value);
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    if (error == null) error = e;
                }
                reader.setCursor(start);
            }
            if (next == null) {
                if (node == root) throw new CommandSyntaxException("Unknown command: " + input);
                if (error != null) throw error;
                throw new CommandSyntaxException("Incorrect argument for command at position " + start + ": " + input);
            }
            node = next;
        }
        if (node == root) throw new CommandSyntaxException("Unknown command: " + input);
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> findLiteral(CommandNode<S> node, String word, S source) {
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() && child.getName().equals(word) && child.canUse(source)) return child;
        }
        return null;
    }
}
