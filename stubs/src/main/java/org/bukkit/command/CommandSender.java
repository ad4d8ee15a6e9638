// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
}
