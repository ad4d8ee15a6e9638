/*
 * Forwards each arrow a non-whitelisted player picks up to ItemManager.handleArrowPickup, and logs
 * the arrow's type and amount when debug is on. Whitelisted players are skipped before any
 * processing.
 */
package org.lordavo.blocksigningplugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.inventory.ItemStack;

public class ArrowPickupListener implements Listener {
    private final BlockSigningPlugin plugin;
    private final ItemManager itemManager;

    public ArrowPickupListener(BlockSigningPlugin plugin, ItemManager itemManager) {
        this.plugin = plugin;
        this.itemManager = itemManager;
    }

    @EventHandler
    public void onPlayerPickupArrow(PlayerPickupArrowEvent event) {
        // The whitelist is read live from ConfigManager's set, so a change made by the whitelist
        // command applies to the next pickup without a reload.
        if (plugin.getConfigManager().getWhitelistedPlayers().contains(event.getPlayer().getUniqueId())) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("Skipping arrow pickup processing for whitelisted player " + event.getPlayer().getName());
            }
            return;
        }
        ItemStack arrow = event.getItem().getItemStack();
        itemManager.handleArrowPickup(event.getPlayer(), arrow);
        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("Processed arrow pickup for " + event.getPlayer().getName() + ": " + arrow.getType() + " x" + arrow.getAmount());
        }
    }
}
