// Stand-in for Brigadier's CommandDispatcher: the command tree, parsing an input against it and
// running the command of the node the input ends on. A literal child that matches is the only one
// tried; otherwise argument children are tried in the order added, and the first that parses the
// whole input wins. Nodes whose requirement fails are invisible.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs the input (without a leading slash) for the source; refuses input no command matches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<ParsedCommandNode<S>> nodes = new ArrayList<>();
        Map<String, Object> args = new HashMap<>();
        CommandSyntaxException[] error = {null};
        if (!parse(root, input, 0, source, nodes, args, error)) throw error[0];
        CommandContext<S> context = new CommandContext<>(source, input, args, nodes);
        // The last parsed node's command runs exactly once, with no redirect or fork handling,
        // unlike Brigadier's dispatcher.
        return nodes.get(nodes.size() - 1).getNode().getCommand().run(context);
    }

    private boolean parse(CommandNode<S> node, String input, int cursor, S source, List<ParsedCommandNode<S>> nodes,
                          Map<String, Object> args, CommandSyntaxException[] error) {
        for (CommandNode<S> child : candidates(node, input, cursor)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input, cursor);
            Object value;
            try {
                value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                keep(error, e);
                continue;
            }
            int end = reader.getCursor();
            nodes.add(new ParsedCommandNode<>(child, new StringRange(cursor, end)));
            if (!child.isLiteral()) args.put(child.getName(), value);
            // A node where the input ends but which has no command fails here during parsing, and
            // the next sibling is tried. Brigadier instead keeps that parse and reports the
            // missing command when executing.
            if (end == input.length() ? child.getCommand() != null
                    : end + 1 < input.length() && parse(child, input, end + 1, source, nodes, args, error)) {
                return true;
            }
            if (end == input.length()) keep(error, reader.error("Unknown or incomplete command"));
            nodes.remove(nodes.size() - 1);
            args.remove(child.getName());
        }
        keep(error, new StringReader(input, cursor).error(cursor == 0 ? "Unknown command" : "Incorrect argument for command"));
        return false;
    }

    /** The error that got furthest into the input is the one reported. */
    private static void keep(CommandSyntaxException[] error, CommandSyntaxException e) {
        if (error[0] == null || e.getCursor() > error[0].getCursor()) error[0] = e;
    }

    private List<CommandNode<S>> candidates(CommandNode<S> node, String input, int cursor) {
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.isLiteral()) {
                arguments.add(child);
            } else if (input.startsWith(child.getName(), cursor)) {
                int end = cursor + child.getName().length();
                if (end == input.length() || input.charAt(end) == ' ') return List.of(child);
            }
        }
        return arguments;
    }
}
