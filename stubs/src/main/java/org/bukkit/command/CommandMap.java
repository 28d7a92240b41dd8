// Stands in for the Paper server API: the server's commands by label.
package org.bukkit.command;

public interface CommandMap {
    /**
     * Registers the command under "fallbackPrefix:name" and, when free, under its plain name and
     * aliases; false when the plain name was already taken.
     */
    boolean register(String fallbackPrefix, Command command);

    /** The command for a label, or null. */
    Command getCommand(String name);

    /** Runs a command line (without its slash); false when no command has that label. */
    boolean dispatch(CommandSender sender, String commandLine);
}
