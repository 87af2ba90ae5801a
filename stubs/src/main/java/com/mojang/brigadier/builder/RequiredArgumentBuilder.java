// Stand-in for Brigadier's RequiredArgumentBuilder: a named, typed argument in the command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Predicate;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    /**
     * Makes a plain CommandNode; Brigadier builds an ArgumentCommandNode, which can also carry a
     * suggestion provider.
     */
    @Override
    protected CommandNode<S> createNode(Command<S> command, Predicate<S> requirement) {
        return new CommandNode<>(name, type, command, requirement);
    }
}
