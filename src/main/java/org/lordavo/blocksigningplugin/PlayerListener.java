/*
 * When a player who is not whitelisted joins, runs the duplicate scan and then the unhashed-item
 * scan; quitting only writes a debug log line.
 */
package org.lordavo.blocksigningplugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {
    private final BlockSigningPlugin plugin;
    private final ItemManager itemManager;
    private final DuplicateScanner duplicateScanner;

    public PlayerListener(BlockSigningPlugin plugin, ItemManager itemManager, DuplicateScanner duplicateScanner) {
        this.plugin = plugin;
        this.itemManager = itemManager;
        this.duplicateScanner = duplicateScanner;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (plugin.getConfigManager().getWhitelistedPlayers().contains(event.getPlayer().getUniqueId())) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("Skipping inventory scan for whitelisted player " + event.getPlayer().getName() + " on join");
            }
            return;
        }
        // Runs before the unhashed scan, so it sees the tags as they were before any new ones are
        // issued.
        duplicateScanner.scanForDuplicates();
        // Covers every online player, and each player's scan interval still applies; since scan
        // times are kept across a quit, a player who rejoins within the interval is not rescanned
        // here.
        itemManager.checkForUnhashedItems();

        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("Scanned inventory for " + event.getPlayer().getName() + " on join");
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // No cleanup needed
        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("Player " + event.getPlayer().getName() + " quit, no cleanup needed");
        }
    }
}
