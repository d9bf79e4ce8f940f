// Stand-in for brigadier's CommandDispatcher (parses and runs text commands): splits the input into words and runs the root's literal child named by the first word.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Arrays;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> getRoot() {
        return root;
    }

    public CommandNode<S> register(String name, CommandNode.Command<S> command) {
        CommandNode<S> node = new CommandNode<>(name, command);
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split("\\s+");
        CommandNode<S> node = root.getChild(words[0]);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(source, Arrays.copyOfRange(words, 1, words.length));
    }
}
