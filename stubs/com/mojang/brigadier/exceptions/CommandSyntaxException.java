// Stand-in for brigadier's CommandSyntaxException (a command that could not be parsed or run): carries the message shown to the sender.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
