/*
 * Keeps a per-stack hash in step with what players hold; the hash is stored as a string in each
 * item's persistent data under the item manager's key. Pickups, joins and inventory clicks all
 * route items to the ItemManager. On a pickup or a cursor-to-slot click, a matching non-unique
 * stack that already has a hash absorbs the incoming amount. Its old hash is then removed, and a
 * new one is built from player name, material, current time and new amount and registered under
 * the player's UUID. Config supplies the blacklist of exempt materials and the debug flag that
 * gates logging.
 */
package org.lordavo.blocksigningplugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class EventListener implements Listener {

    /**
     * Collaborators come from the constructor; the plugin is used only for its logger here.
     */
    private final BlockSigningPlugin plugin;
    private final ItemManager itemManager;
    private final ConfigManager configManager;

    public EventListener(BlockSigningPlugin plugin, ItemManager itemManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.itemManager = itemManager;
        this.configManager = configManager;
    }

    /**
     * Excluded items are left alone and unique items get their own hash. Other items either merge
     * into an existing hashed stack or fall through to get a fresh hash.
     */
    @EventHandler
    public void onPlayerPickupItem(PlayerPickupItemEvent event) {
        Player player = event.getPlayer();
        ItemStack pickedItem = event.getItem().getItemStack();
        PlayerInventory inventory = player.getInventory();

        // Ignore null, air or blacklisted items
        if (pickedItem == null || pickedItem.getType().isAir() || configManager.getBlacklistedItems().contains(pickedItem.getType())) {
            if (configManager.isDebugEnabled()) {
                plugin.getLogger().info("Skipping pickup for " + player.getName() + ": Item is null, air, or blacklisted");
            }
            return;
        }

        // Handle unique items
        if (itemManager.isUniqueItem(pickedItem)) {
            itemManager.assignHashToItem(player, pickedItem);
            return;
        }

        // Try to stack with non-unique items
        for (ItemStack existingItem : inventory.getContents()) {
            // Only the first stack that can take the whole pickup is merged into. A stack that
            // would overflow is skipped and the scan goes on: with a maximum of 64 and 10 picked
            // up, a stack of 60 (total 70) is passed over and a stack of 20 becomes 30.
            if (existingItem != null && existingItem.getType() == pickedItem.getType() && !configManager.getBlacklistedItems().contains(existingItem.getType()) && !itemManager.isUniqueItem(existingItem)) {
                ItemMeta meta = existingItem.getItemMeta();
                if (meta != null && meta.getPersistentDataContainer().has(itemManager.getKey(), PersistentDataType.STRING)) {
                    int maxStackSize = itemManager.getMaxStackSize(existingItem);
                    int newAmount = existingItem.getAmount() + pickedItem.getAmount();
                    if (newAmount <= maxStackSize) {
                        String oldHash = meta.getPersistentDataContainer().get(itemManager.getKey(), PersistentDataType.STRING);
                        // The old hash is dropped before the new one is added, so the manager
                        // keeps no entry for the stack's previous amount.
                        itemManager.removeHash(oldHash);

                        String newHash = itemManager.calculateHash(player.getName(), existingItem.getType().name(), System.currentTimeMillis(), newAmount);
                        meta.getPersistentDataContainer().set(itemManager.getKey(), PersistentDataType.STRING, newHash);
                        existingItem.setItemMeta(meta);
                        existingItem.setAmount(newAmount);
                        itemManager.addHash(newHash, player.getUniqueId());

                        // Removing the ground entity and cancelling the event stops the server
                        // from also adding the picked stack to the inventory, which would double
                        // the amount.
                        event.getItem().remove();
                        event.setCancelled(true);

                        if (configManager.isDebugEnabled()) {
                            plugin.getLogger().info("Stacked picked-up item " + pickedItem.getType().name() + " for " + player.getName() + ", new hash: " + newHash);
                        }
                        return;
                    }
                }
            }
        }

        // Assign new hash if no stacking occurred
        itemManager.assignHashToItem(player, pickedItem);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PlayerInventory inventory = player.getInventory();
        // Every slot from getContents is passed on as is, without the null, air or blacklist
        // checks the other handlers apply.
        for (ItemStack item : inventory.getContents()) {
            itemManager.assignHashToItem(player, item);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        ItemStack clickedItem = event.getCurrentItem();
        ItemStack cursorItem = event.getCursor();

        // A negative slot index has no slot to act on, so the click is cancelled outright.
        if (event.getSlot() < 0) {
            event.setCancelled(true);
            return;
        }

        // The slot item and the cursor item are both handed to assignHashToItem before any merge
        // check.
        if (clickedItem != null && !clickedItem.getType().isAir() && !configManager.getBlacklistedItems().contains(clickedItem.getType())) {
            itemManager.assignHashToItem(player, clickedItem);
        }
        if (cursorItem != null && !cursorItem.getType().isAir() && !configManager.getBlacklistedItems().contains(cursorItem.getType())) {
            itemManager.assignHashToItem(player, cursorItem);
        }

        // The click only becomes a merge when both sides hold the same material and neither is
        // unique; otherwise the normal click goes ahead.
        if (clickedItem == null || cursorItem == null || clickedItem.getType().isAir() || cursorItem.getType() != clickedItem.getType()) {
            return;
        }

        if (itemManager.isUniqueItem(clickedItem) || itemManager.isUniqueItem(cursorItem)) {
            return;
        }

        int maxStackSize = itemManager.getMaxStackSize(clickedItem);
        int newAmount = clickedItem.getAmount() + cursorItem.getAmount();
        // For example, 40 in the slot plus 30 on the cursor with a maximum of 64 gives 70, so the
        // handler returns and the click proceeds uncancelled.
        if (newAmount > maxStackSize) {
            return;
        }

        ItemMeta meta = clickedItem.getItemMeta();
        // Only a slot stack that already carries a string hash under the key is merged.
        if (meta == null || !meta.getPersistentDataContainer().has(itemManager.getKey(), PersistentDataType.STRING)) {
            return;
        }

        String oldHash = meta.getPersistentDataContainer().get(itemManager.getKey(), PersistentDataType.STRING);
        itemManager.removeHash(oldHash);

        String newHash = itemManager.calculateHash(player.getName(), clickedItem.getType().name(), System.currentTimeMillis(), clickedItem.getAmount() + cursorItem.getAmount());
        meta.getPersistentDataContainer().set(itemManager.getKey(), PersistentDataType.STRING, newHash);
        clickedItem.setItemMeta(meta);
        clickedItem.setAmount(clickedItem.getAmount() + cursorItem.getAmount());

        itemManager.addHash(newHash, player.getUniqueId());
        // The cursor is cleared because its amount now sits in the clicked stack, and the click
        // itself is cancelled so it does not then act on the merged stack.
        event.setCursor(null);
        event.setCancelled(true);

        if (configManager.isDebugEnabled()) {
            plugin.getLogger().info("Stacked items for " + player.getName() + ", new hash: " + newHash);
        }
    }
}
