// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static void setServer(Server server) { Bukkit.server = server; }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
}
