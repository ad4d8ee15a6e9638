/*
 * Runs two periodic checks over online, non-whitelisted players, using the hash string ItemManager
 * stores in each item's persistent data. scanForDuplicates works per inventory: it sums amounts
 * per hash and removes stacks once a hash goes over its allowed count. It also merges all ordinary
 * arrows into one freshly hashed stack when their total exceeds the arrow stack limit.
 * scanForCrossInventoryDuplicates maps each hash to the players holding it and, when a hash turns
 * up in more than one inventory, removes those items from every holder. Each removal is logged
 * through BanManager and followed by a ban call.
 */
package org.lordavo.blocksigningplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class DuplicateScanner {
    private final BlockSigningPlugin plugin;
    private final ItemManager itemManager;
    private final BanManager banManager;
    private final ConfigManager configManager;

    public DuplicateScanner(BlockSigningPlugin plugin, ItemManager itemManager, BanManager banManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.itemManager = itemManager;
        this.banManager = banManager;
        this.configManager = configManager;
    }

    public void scanForDuplicates() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (configManager.getWhitelistedPlayers().contains(player.getUniqueId())) {
                if (configManager.isDebugEnabled()) {
                    plugin.getLogger().info("Skipping duplicate scan for whitelisted player " + player.getName());
                }
                continue;
            }

            PlayerInventory inventory = player.getInventory();
            // All of this state is per player and is rebuilt for each inventory; counts build up
            // per hash in slot order.
            Map<String, Integer> hashCountMap = new HashMap<>();
            Set<ItemStack> toRemove = new HashSet<>();
            int totalArrows = 0;
            List<ItemStack> arrowStacks = new ArrayList<>();

            for (ItemStack item : inventory.getContents()) {
                // Blacklisted materials are skipped before both the hash check and the arrow
                // count.
                if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) continue;
                ItemMeta itemMeta = item.getItemMeta();
                if (itemMeta != null && itemMeta.getPersistentDataContainer().has(itemManager.getKey(), PersistentDataType.STRING)) {
                    String hash = itemMeta.getPersistentDataContainer().get(itemManager.getKey(), PersistentDataType.STRING);
                    // A unique item may appear only once; other items may total up to
                    // ItemManager's max stack size for that item.
                    int maxAllowed = itemManager.isUniqueItem(item) ? 1 : itemManager.getMaxStackSize(item);
                    hashCountMap.merge(hash, item.getAmount(), Integer::sum);
                    // Only the stack that pushes the running total over the limit, and any later
                    // stacks with the same hash, are flagged. For example, with a limit of 64,
                    // stacks of 40 and 30 give totals of 40 and then 70, so only the second stack
                    // is removed.
                    if (hashCountMap.get(hash) > maxAllowed) {
                        toRemove.add(item);
                    }
                }
                // Check for excess arrows
                if (item != null && item.getType() == Material.ARROW && !itemManager.isUniqueItem(item)) {
                    // Arrows are counted whether or not they carry a hash; unique arrows are left
                    // out.
                    totalArrows += item.getAmount();
                    arrowStacks.add(item);
                }
            }

            // Handle excess arrows
            int maxArrowStackSize = itemManager.getMaxStackSize(new ItemStack(Material.ARROW));
            // For example, with a limit of 64, stacks of 50 and 20 total 70. Both stacks are taken
            // out and their hashes released, then one new stack of 64 with a new hash is added, so
            // 6 arrows are lost.
            if (totalArrows > maxArrowStackSize) {
                for (ItemStack arrowStack : arrowStacks) {
                    // get returns null for an arrow stack without a hash, so only hashed stacks
                    // release a hash.
                    String hash = arrowStack.getItemMeta().getPersistentDataContainer().get(itemManager.getKey(), PersistentDataType.STRING);
                    if (hash != null) itemManager.removeHash(hash);
                    inventory.remove(arrowStack);
                }
                ItemStack cappedStack = new ItemStack(Material.ARROW, maxArrowStackSize);
                itemManager.assignHashToItem(player, cappedStack);
                inventory.addItem(cappedStack);
                if (configManager.isDebugEnabled()) {
                    plugin.getLogger().warning("Capped total arrow count at " + maxArrowStackSize + " for player " + player.getName());
                }
                banManager.logDupeDetection(player, new ItemStack(Material.ARROW), "ExcessArrows");
            }

            // Each flagged stack is handled on its own: it is removed, a title is shown with 60
            // ticks fade-in, 70 stay and 20 fade-out, a message and log entry are written, the
            // detection is logged and a ban is issued.
            for (ItemStack item : toRemove) {
                String hash = item.getItemMeta().getPersistentDataContainer().get(itemManager.getKey(), PersistentDataType.STRING);
                inventory.remove(item);
                player.sendTitle("§4 NO DUPING! ", "", 60, 70, 20);
                player.sendMessage("Duplicate item removed: " + hash);
                plugin.getLogger().info("Duplicate item removed for " + player.getName() + ": " + item + " " + hash);
                banManager.logDupeDetection(player, item, hash);
                banManager.banPlayer(player, "Item duplication detected (Hash: " + hash + ")");
            }
        }
    }

    public void scanForCrossInventoryDuplicates() {
        // A new map is built on every run. The sets count each player once per hash, even when
        // that player holds the hash in several slots.
        Map<String, Set<Player>> hashToPlayers = new HashMap<>();

        // Collect all hashed items across players
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (configManager.getWhitelistedPlayers().contains(player.getUniqueId())) {
                if (configManager.isDebugEnabled()) {
                    plugin.getLogger().info("Skipping cross-inventory scan for whitelisted player " + player.getName());
                }
                continue;
            }

            for (ItemStack item : player.getInventory().getContents()) {
                if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) continue;
                ItemMeta itemMeta = item.getItemMeta();
                if (itemMeta != null && itemMeta.getPersistentDataContainer().has(itemManager.getKey(), PersistentDataType.STRING)) {
                    String hash = itemMeta.getPersistentDataContainer().get(itemManager.getKey(), PersistentDataType.STRING);
                    hashToPlayers.computeIfAbsent(hash, k -> new HashSet<>()).add(player);
                }
            }
        }

        // Check for duplicates
        for (Map.Entry<String, Set<Player>> entry : hashToPlayers.entrySet()) {
            String hash = entry.getKey();
            Set<Player> players = entry.getValue();
            // Matching items are removed from every holder, not from just one of them.
            if (players.size() > 1) { // Same hash in multiple inventories
                for (Player player : players) {
                    PlayerInventory inventory = player.getInventory();
                    for (ItemStack item : inventory.getContents()) {
                        // Unlike the collection pass, this loop does not skip blacklisted
                        // materials, so any item carrying the hash is removed.
                        if (item == null || item.getType().isAir()) continue;
                        ItemMeta meta = item.getItemMeta();
                        if (meta != null && hash.equals(meta.getPersistentDataContainer().get(itemManager.getKey(), PersistentDataType.STRING))) {
                            inventory.remove(item);
                            player.sendTitle("§4 NO DUPING! ", "", 60, 70, 20);
                            player.sendMessage("Cross-inventory duplicate removed: " + hash);
                            plugin.getLogger().info("Cross-inventory duplicate removed for " + player.getName() + ": " + item + " " + hash);
                            banManager.logDupeDetection(player, item, hash);
                            banManager.banPlayer(player, "Cross-inventory item duplication detected (Hash: " + hash + ")");
                        }
                    }
                }
            }
        }
    }
}
