// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.command;

public interface CommandExecutor {
    /** Returning false makes the server send the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
