// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread after delay ticks, then every period ticks. */
    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    /** Runs the task off the main thread; the server waits for it before it stops. */
    void runTaskAsynchronously(Plugin plugin, Runnable task);
}
