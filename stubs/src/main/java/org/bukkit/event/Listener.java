// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.event;

public interface Listener {}
