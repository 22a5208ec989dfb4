package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's CommandSyntaxException: a parse or command error with a message. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
