// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
    UUID getUniqueId();
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    /** Takes the player offline, showing the reason. */
    void kickPlayer(String message);
}
