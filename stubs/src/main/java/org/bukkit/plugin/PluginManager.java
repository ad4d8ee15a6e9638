// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's @EventHandler methods, after those registered before. */
    void registerEvents(Listener listener, Plugin plugin);
}
