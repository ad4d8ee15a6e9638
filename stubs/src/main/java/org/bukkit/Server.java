// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    /** A snapshot: players who leave while it is walked stay in it. */
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    BanList getBanList(BanList.Type type);
}
