// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.plugin;

public interface Plugin {
    /** The name from plugin.yml. */
    String getName();
}
