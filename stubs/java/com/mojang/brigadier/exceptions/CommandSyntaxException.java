// Stand-in for brigadier's CommandSyntaxException.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final boolean unknown;

    public CommandSyntaxException(String message) {
        this(message, false);
    }

    /** unknown: the command or one of its words is not known (the client then leaves it to the server). */
    public CommandSyntaxException(String message, boolean unknown) {
        super(message);
        this.unknown = unknown;
    }

    public boolean isUnknown() {
        return unknown;
    }
}
