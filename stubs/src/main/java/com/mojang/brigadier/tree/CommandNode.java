package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Brigadier replacement: a node of the command tree, its children and the command it runs.
 */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;

    protected CommandNode(Command<S> command) {
        this.command = command;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public void addChild(CommandNode<S> node) {
        children.put(node.getName(), node);
    }

    public abstract String getName();

    /**
     * Takes one typed word: true when this node accepts it, after storing it if it is an argument.
     */
    public abstract boolean parse(String word, CommandContext<S> context);
}
