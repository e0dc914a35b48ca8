package com.mojang.brigadier.exceptions;

/**
 * Brigadier replacement: a typed command that matches no registered one.
 */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
