// Stand-in for Brigadier's CommandNode: a literal (type null) or an argument node in the tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** Adds the node, or merges it into a child of the same name and kind. */
    public void addChild(CommandNode<S> node) {
        for (CommandNode<S> child : children) {
            // Merges only a child of the same name and the same kind, while Brigadier merges any
            // child of the same name.
            if (child.name.equals(node.name) && (child.type == null) == (node.type == null)) {
                if (node.command != null) child.command = node.command;
                for (CommandNode<S> grandChild : node.children) child.addChild(grandChild);
                return;
            }
        }
        children.add(node);
    }

    /** Reads this node's part of the line: the literal word itself, or the argument's value. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) return type.parse(reader);
        String word = reader.readUnquotedString();
        if (!word.equals(name)) throw new CommandSyntaxException("Expected literal " + name);
        return word;
    }
}
