package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;

/**
 * Brigadier replacement: a node that takes one word as the value of its named argument.
 */
public class ArgumentCommandNode<S> extends CommandNode<S> {
    private final String name;

    public ArgumentCommandNode(String name, Command<S> command) {
        super(command);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean parse(String word, CommandContext<S> context) {
        context.putArgument(name, word);
        return true;
    }
}
