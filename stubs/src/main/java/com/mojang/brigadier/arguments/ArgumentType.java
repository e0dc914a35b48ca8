package com.mojang.brigadier.arguments;

/**
 * Brigadier replacement: the type of a command argument.
 */
public interface ArgumentType<T> {
}
