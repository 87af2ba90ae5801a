// Stand-in for Brigadier's CommandSyntaxException: a typed line that cannot be run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Takes a plain message, while Brigadier's takes an exception type and adds the cursor
     * position to getMessage.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
