/*
 * Tags inventory items with a random string stored in each item's persistent data container under
 * the plugin's "hash" key, and remembers in memory which player UUID each tag was issued for.
 * Stack limits come from config overrides first, then a built-in table filled at construction,
 * then the material's own limit. An item counts as unique when its type is in the config list, it
 * has a name, lore or enchantments, or its limit is one. The periodic unhashed scan and arrow
 * pickups merge untagged items into an already tagged stack when they fit and re-tag that stack,
 * dropping replaced tags from the map; otherwise the items are tagged on their own.
 */
package org.lordavo.blocksigningplugin;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ItemManager {
    private final BlockSigningPlugin plugin;
    private final ConfigManager configManager;
    private final NamespacedKey key;
    /**
     * Maps each issued tag to the UUID of the player it was issued for; this class removes a tag
     * here whenever it replaces that tag on a stack. It is a ConcurrentHashMap, so null keys are
     * rejected, which is why callers check or fetch a tag that is known to exist before removing
     * it.
     */
    private final Map<String, UUID> globalHashMap = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of each player's last completed unhashed scan; a missing player reads
     * as 0, so the first scan always runs. Entries are never cleared, so they survive a quit and
     * rejoin.
     */
    private final Map<UUID, Long> lastUnhashedCheck = new ConcurrentHashMap<>();
    /**
     * Built-in stack limits, consulted only after the config overrides and before the material's
     * own limit.
     */
    private final Map<Material, Integer> customStackSizes = new EnumMap<>(Material.class);

    public ItemManager(BlockSigningPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        // Every read and write of an item tag in this class uses this one key.
        this.key = new NamespacedKey(plugin, "hash");
        initializeCustomStackSizes();
    }

    public NamespacedKey getKey() {
        return key;
    }

    public void addHash(String hash, UUID playerUUID) {
        globalHashMap.put(hash, playerUUID);
    }

    public void removeHash(String hash) {
        globalHashMap.remove(hash);
    }

    /**
     * Runs from the constructor; put overwrites, so a material listed more than once keeps the
     * value from the last put.
     */
    public void initializeCustomStackSizes() {
        // Items with stack size 16
        customStackSizes.put(Material.ENDER_PEARL, 16);
        customStackSizes.put(Material.SNOWBALL, 16);
        customStackSizes.put(Material.EGG, 16);
        customStackSizes.put(Material.ENDER_EYE, 16);
        customStackSizes.put(Material.EXPERIENCE_BOTTLE, 16);
        customStackSizes.put(Material.SPLASH_POTION, 16);
        customStackSizes.put(Material.LINGERING_POTION, 16);
        customStackSizes.put(Material.FIRE_CHARGE, 16);

        customStackSizes.put(Material.HONEY_BOTTLE, 16);
        customStackSizes.put(Material.MILK_BUCKET, 16);
        customStackSizes.put(Material.WATER_BUCKET, 16);
        customStackSizes.put(Material.LAVA_BUCKET, 16);
        customStackSizes.put(Material.POWDER_SNOW_BUCKET, 16);
        customStackSizes.put(Material.SUSPICIOUS_STEW, 16);
        customStackSizes.put(Material.CAKE, 16);
        customStackSizes.put(Material.BEDROCK, 16);
        customStackSizes.put(Material.COMMAND_BLOCK, 16);
        customStackSizes.put(Material.STRUCTURE_BLOCK, 16);
        customStackSizes.put(Material.STRUCTURE_VOID, 16);
        customStackSizes.put(Material.BARRIER, 16);
        customStackSizes.put(Material.DEBUG_STICK, 16);
        customStackSizes.put(Material.DRAGON_EGG, 16);

        // Set all non-stackable items
        Material[] unstackableItems = {
                Material.WOODEN_SWORD, Material.STONE_SWORD, Material.IRON_SWORD, Material.GOLDEN_SWORD, Material.DIAMOND_SWORD, Material.NETHERITE_SWORD,
                Material.WOODEN_PICKAXE, Material.STONE_PICKAXE, Material.IRON_PICKAXE, Material.GOLDEN_PICKAXE, Material.DIAMOND_PICKAXE, Material.NETHERITE_PICKAXE,
                Material.WOODEN_AXE, Material.STONE_AXE, Material.IRON_AXE, Material.GOLDEN_AXE, Material.DIAMOND_AXE, Material.NETHERITE_AXE,
                Material.WOODEN_SHOVEL, Material.STONE_SHOVEL, Material.IRON_SHOVEL, Material.GOLDEN_SHOVEL, Material.DIAMOND_SHOVEL, Material.NETHERITE_SHOVEL,
                Material.WOODEN_HOE, Material.STONE_HOE, Material.IRON_HOE, Material.GOLDEN_HOE, Material.DIAMOND_HOE, Material.NETHERITE_HOE,
                Material.FISHING_ROD, Material.BOW, Material.CROSSBOW, Material.TRIDENT, Material.FLINT_AND_STEEL, Material.SHEARS,
                Material.CARROT_ON_A_STICK, Material.WARPED_FUNGUS_ON_A_STICK, Material.SPYGLASS, Material.LEATHER_HELMET, Material.CHAINMAIL_HELMET,
                Material.IRON_HELMET, Material.GOLDEN_HELMET, Material.DIAMOND_HELMET, Material.NETHERITE_HELMET, Material.LEATHER_CHESTPLATE,
                Material.CHAINMAIL_CHESTPLATE, Material.IRON_CHESTPLATE, Material.GOLDEN_CHESTPLATE, Material.DIAMOND_CHESTPLATE, Material.NETHERITE_CHESTPLATE,
                Material.LEATHER_LEGGINGS, Material.CHAINMAIL_LEGGINGS, Material.IRON_LEGGINGS, Material.GOLDEN_LEGGINGS, Material.DIAMOND_LEGGINGS,
                Material.NETHERITE_LEGGINGS, Material.LEATHER_BOOTS, Material.CHAINMAIL_BOOTS, Material.IRON_BOOTS, Material.GOLDEN_BOOTS,
                Material.DIAMOND_BOOTS, Material.NETHERITE_BOOTS, Material.ELYTRA, Material.TURTLE_HELMET, Material.CARVED_PUMPKIN,
                Material.WITHER_SKELETON_SKULL, Material.SKELETON_SKULL, Material.ZOMBIE_HEAD, Material.PLAYER_HEAD, Material.CREEPER_HEAD,
                Material.DRAGON_HEAD, Material.PIGLIN_HEAD, Material.SHULKER_BOX, Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX,
                Material.MAGENTA_SHULKER_BOX, Material.LIGHT_BLUE_SHULKER_BOX, Material.YELLOW_SHULKER_BOX, Material.LIME_SHULKER_BOX, Material.PINK_SHULKER_BOX,
                Material.GRAY_SHULKER_BOX, Material.LIGHT_GRAY_SHULKER_BOX, Material.CYAN_SHULKER_BOX, Material.PURPLE_SHULKER_BOX, Material.BLUE_SHULKER_BOX,
                Material.BROWN_SHULKER_BOX, Material.GREEN_SHULKER_BOX, Material.RED_SHULKER_BOX, Material.BLACK_SHULKER_BOX, Material.SHIELD,
                Material.TOTEM_OF_UNDYING, Material.FILLED_MAP, Material.COMPASS, Material.RECOVERY_COMPASS, Material.CLOCK,
                Material.WRITTEN_BOOK, Material.WRITABLE_BOOK, Material.LEAD, Material.NAME_TAG, Material.MUSIC_DISC_13,
                Material.MUSIC_DISC_CAT, Material.MUSIC_DISC_BLOCKS, Material.MUSIC_DISC_CHIRP, Material.MUSIC_DISC_FAR, Material.MUSIC_DISC_MALL,
                Material.MUSIC_DISC_MELLOHI, Material.MUSIC_DISC_STAL, Material.MUSIC_DISC_STRAD, Material.MUSIC_DISC_WARD, Material.MUSIC_DISC_11,
                Material.MUSIC_DISC_WAIT, Material.MUSIC_DISC_PIGSTEP, Material.MUSIC_DISC_OTHERSIDE, Material.ARMOR_STAND, Material.OAK_BOAT,
                Material.SPRUCE_BOAT, Material.BIRCH_BOAT, Material.JUNGLE_BOAT, Material.ACACIA_BOAT, Material.DARK_OAK_BOAT,
                Material.MANGROVE_BOAT, Material.CHERRY_BOAT, Material.BAMBOO_RAFT, Material.MINECART, Material.FURNACE_MINECART,
                Material.CHEST_MINECART, Material.TNT_MINECART, Material.HOPPER_MINECART, Material.COMMAND_BLOCK_MINECART, Material.POTION,

                Material.FLOWER_BANNER_PATTERN,
                Material.CREEPER_BANNER_PATTERN,
                Material.SKULL_BANNER_PATTERN,
                Material.MOJANG_BANNER_PATTERN,
                Material.GLOBE_BANNER_PATTERN,
                Material.PIGLIN_BANNER_PATTERN,

                Material.ENCHANTED_BOOK,

                // Buckets of Mobs
                Material.TROPICAL_FISH_BUCKET,
                Material.AXOLOTL_BUCKET,
                Material.TADPOLE_BUCKET,
                Material.PUFFERFISH_BUCKET,
                Material.SALMON_BUCKET,
                Material.COD_BUCKET,

                // Others
                Material.BRUSH

        };
        // Every material in the array is limited to single-item stacks.
        for (Material material : unstackableItems) {
            customStackSizes.put(material, 1);
        }

        // Arrows (64 default, excluding tipped arrows)
        customStackSizes.put(Material.ARROW, 64);
    }

    /**
     * Adds the held item's material name to the config's custom list, which makes every item of
     * that type unique to isUniqueItem. Returns false, with a message, for an empty hand or a type
     * already listed.
     */
    public boolean addCustomItem(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            player.sendMessage("§cYou must be holding an item to add it as a custom item!");
            return false;
        }

        String itemType = item.getType().name();
        // Types are stored and compared by enum name, the same form isUniqueItem checks.
        if (configManager.getCustomItems().contains(itemType)) {
            player.sendMessage("§cThis item is already in the custom items list!");
            return false;
        }
        configManager.getCustomItems().add(itemType);
        player.sendMessage("§aSuccessfully added " + itemType + " to custom items list!");
        if (configManager.isDebugEnabled()) {
            plugin.getLogger().info(player.getName() + " added " + itemType + " to custom items list");
        }
        return true;
    }

    /**
     * Replaces the held item's tag with the trimmed custom text, or with a fresh random tag when
     * the text is null, empty or only whitespace. The old tag is removed from the map first, so it
     * no longer points to any player.
     */
    public boolean modifyItemHash(Player player, String customHash) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            player.sendMessage("§cYou must be holding an item to modify its hash!");
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        String oldHash = meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (oldHash != null) globalHashMap.remove(oldHash);
        String newHash;
        if (customHash != null && !customHash.trim().isEmpty()) {
            newHash = customHash.trim();
        } else {
            long timestamp = System.currentTimeMillis();
            newHash = calculateHash(player.getName(), item.getType().name(), timestamp, item.getAmount());
        }
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, newHash);
        // getItemMeta hands back a copy, so the tag only reaches the item once the meta is set
        // back.
        item.setItemMeta(meta);
        // The tag is now recorded against the caller, even if the old tag had belonged to another
        // player.
        globalHashMap.put(newHash, player.getUniqueId());
        player.sendMessage("§aSuccessfully modified hash of " + item.getType().name() + " to: " + newHash);
        if (configManager.isDebugEnabled()) {
            plugin.getLogger().info(player.getName() + " modified hash of " + item.getType().name() + " to: " + newHash);
        }
        return true;
    }

    /**
     * Returns true whenever the item has meta, including when it has no tag; false only for an
     * empty hand or missing meta.
     */
    public boolean viewItemHash(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            player.sendMessage("§cYou must be holding an item to view its hash!");
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            player.sendMessage("§cThis item has no metadata!");
            return false;
        }

        String hash = meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (hash == null) {
            player.sendMessage("§cThis item has no hash assigned!");
        } else {
            player.sendMessage("§aHash of " + item.getType().name() + ": " + hash);
        }
        return true;
    }

    /**
     * Order of checks: null or air gives 1; enchanted items and tipped arrows give 1; then the
     * config override, then the built-in table, then the material's own limit. Examples: an
     * enchanted diamond sword gives 1; an ender pearl with no override gives 16; a material in
     * neither table gives its own limit.
     */
    public int getMaxStackSize(ItemStack item) {
        if (item == null || item.getType().isAir()) return 1;
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            // Any enchantment forces 1 even when the config sets a larger size for that type.
            if (meta.hasEnchants() || item.getType() == Material.TIPPED_ARROW) return 1;
        }
        Integer customSize = configManager.getCustomStackSizesConfig().get(item.getType());
        if (customSize != null) return customSize;
        return customStackSizes.getOrDefault(item.getType(), item.getType().getMaxStackSize());
    }

    /**
     * Unique items are never merged by the scans below; each is tagged alone. Because any material
     * with a limit of 1 counts, every entry in the unstackable list is unique.
     */
    public boolean isUniqueItem(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        ItemMeta meta = item.getItemMeta();
        return configManager.getCustomItems().contains(item.getType().name()) ||
                (meta != null && (meta.hasDisplayName() || meta.hasLore() || meta.hasEnchants())) ||
                getMaxStackSize(item) == 1;
    }

    /**
     * Tags the given stack in place. It does nothing for whitelisted players, null, air,
     * blacklisted types, items without meta, or items that already carry a tag, so a second call
     * keeps the first tag.
     */
    public void assignHashToItem(Player player, ItemStack item) {
        if (configManager.getWhitelistedPlayers().contains(player.getUniqueId())) {
            if (configManager.isDebugEnabled()) {
                plugin.getLogger().info("Skipping hash assignment for whitelisted player " + player.getName());
            }
            return;
        }
        if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) {
            if (configManager.isDebugEnabled()) {
                plugin.getLogger().info("Skipping hash assignment for " + player.getName() + ": Item is null, air, or blacklisted");
            }
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null || meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) return;
        String hash = calculateHash(player.getName(), item.getType().name(), System.currentTimeMillis(), item.getAmount());
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, hash);
        item.setItemMeta(meta);
        globalHashMap.put(hash, player.getUniqueId());
        if (configManager.isDebugEnabled()) {
            plugin.getLogger().info("Assigned hash " + hash + " to " + item.getType().name() + " for " + player.getName());
        }
    }

    /**
     * A random UUID is appended to the input, so equal name, item, time and amount still give
     * different tags. The 128-bit murmur3 result is rendered as 32 hex characters.
     */
    public String calculateHash(String playerName, String itemName, long timestamp, int amount) {
        String uuidStr = UUID.randomUUID().toString();
        String dataToHash = playerName + itemName + timestamp + amount + uuidStr;
        return Hashing.murmur3_128().hashString(dataToHash, StandardCharsets.UTF_8).toString();
    }

    /**
     * Scans every online player, not just one, skipping whitelisted players and anyone scanned
     * within the configured interval.
     */
    public void checkForUnhashedItems() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (configManager.getWhitelistedPlayers().contains(player.getUniqueId())) {
                if (configManager.isDebugEnabled()) {
                    plugin.getLogger().info("Skipping unhashed item check for whitelisted player " + player.getName());
                }
                continue;
            }
            long lastCheck = lastUnhashedCheck.getOrDefault(player.getUniqueId(), 0L);
            // The interval is in ticks and one tick is taken as 50 ms, so 1200 ticks means 60000
            // ms between scans of one player.
            if (System.currentTimeMillis() - lastCheck < configManager.getUnhashedCheckIntervalTicks() * 50L) {
                continue;
            }
            PlayerInventory inventory = player.getInventory();
            // Collects untagged, non-blacklisted items with meta, grouped by material, before any
            // merge changes the inventory.
            Map<Material, List<ItemStack>> itemsToStack = new HashMap<>();

            // Group unhashed items by material
            for (ItemStack item : inventory.getContents()) {
                if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) continue;
                ItemMeta meta = item.getItemMeta();
                if (meta == null || meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) continue;
                itemsToStack.computeIfAbsent(item.getType(), k -> new ArrayList<>()).add(item);
            }

            // Try to stack with existing hashed items
            for (Map.Entry<Material, List<ItemStack>> entry : itemsToStack.entrySet()) {
                Material type = entry.getKey();
                List<ItemStack> unhashedItems = entry.getValue();
                for (ItemStack unhashedItem : unhashedItems) {
                    // Unique items skip the merge attempt and receive their own tag.
                    if (isUniqueItem(unhashedItem)) {
                        assignHashToItem(player, unhashedItem);
                        if (configManager.isDebugEnabled()) {
                            plugin.getLogger().info("Assigned new hash to unique unhashed item " + type.name() + " for " + player.getName());
                        }
                        continue;
                    }
                    // Looks for a tagged, non-unique stack of the same material; the untagged
                    // items themselves are passed over because they have no tag.
                    for (ItemStack item : inventory.getContents()) {
                        if (item == null || item.getType() != type || configManager.getBlacklistedItems().contains(item.getType()) || isUniqueItem(item)) continue;
                        ItemMeta existingMeta = item.getItemMeta();
                        if (existingMeta == null || !existingMeta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) continue;
                        int maxStack = getMaxStackSize(item);
                        int combinedAmount = item.getAmount() + unhashedItem.getAmount();
                        // Example with a limit of 64: a tagged stack of 40 plus an untagged 20
                        // gives 60 and merges; a tagged 50 plus 20 gives 70, so the next stack is
                        // tried.
                        if (combinedAmount <= maxStack) {
                            String oldHash = existingMeta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
                            // The merged stack gets a new tag built from its combined amount, so
                            // the old one leaves the map.
                            globalHashMap.remove(oldHash);
                            long timestamp = System.currentTimeMillis();
                            String newHash = calculateHash(player.getName(), item.getType().name(), timestamp, combinedAmount);
                            existingMeta.getPersistentDataContainer().set(key, PersistentDataType.STRING, newHash);
                            item.setItemMeta(existingMeta);
                            item.setAmount(combinedAmount);
                            globalHashMap.put(newHash, player.getUniqueId());
                            // Zeroing the amount marks the untagged item as consumed, so the
                            // tagging step after the loop skips it.
                            inventory.removeItem(unhashedItem);
                            unhashedItem.setAmount(0);
                            if (configManager.isDebugEnabled()) {
                                plugin.getLogger().info("Stacked unhashed item " + type.name() + " (crafting/shop) for " + player.getName() + ", new hash: " + newHash);
                            }
                            // Only the first stack with room takes the item; an untagged item is
                            // never split across stacks.
                            break;
                        }
                    }
                    // If not stacked, still assign hash to remaining items
                    if (unhashedItem.getAmount() > 0) {
                        // An item that found no stack with room keeps its whole amount and is
                        // tagged on its own.
                        assignHashToItem(player, unhashedItem);
                        if (configManager.isDebugEnabled()) {
                            plugin.getLogger().info("Assigned new hash to unstacked item " + type.name() + " (crafting/shop) for " + player.getName());
                        }
                    }
                }
            }
            // Stamped after the scan; whitelisted players are skipped before this and never get a
            // stamp.
            lastUnhashedCheck.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    /**
     * Handles plain arrows only: tags the pickup, cuts it down to the stack limit, then merges it.
     * With a limit of 64, a pickup of 70 becomes 64 and the other 6 are gone.
     */
    public void handleArrowPickup(Player player, ItemStack arrow) {
        if (arrow == null || arrow.getType() != Material.ARROW) return;

        if (configManager.getWhitelistedPlayers().contains(player.getUniqueId())) {
            if (configManager.isDebugEnabled()) {
                plugin.getLogger().info("Skipping arrow hash assignment for whitelisted player " + player.getName());
            }
            return;
        }

        assignHashToItem(player, arrow);
        int maxStack = getMaxStackSize(arrow);
        if (arrow.getAmount() > maxStack) {
            arrow.setAmount(maxStack);
            if (configManager.isDebugEnabled()) {
                plugin.getLogger().warning("Reduced arrow stack to " + maxStack + " for player " + player.getName());
            }
        }
        mergeArrowStacks(player, arrow);
    }

    // Merges picked-up arrows into an existing hashed stack, or caps all arrow stacks when over the limit
    private void mergeArrowStacks(Player player, ItemStack newArrow) {
        // Only tagged, non-unique arrow stacks already in the inventory take part.
        PlayerInventory inventory = player.getInventory();
        int maxStack = getMaxStackSize(newArrow);
        // The total counts the pickup plus every such stack, and decides between merging and
        // capping.
        int totalArrows = newArrow.getAmount();
        List<ItemStack> arrowStacks = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item == null || item.getType() != Material.ARROW || isUniqueItem(item)) continue;
            ItemMeta meta = item.getItemMeta();
            if (meta == null || !meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) continue;
            totalArrows += item.getAmount();
            arrowStacks.add(item);
        }
        // When the total fits one stack, any existing stack has room for the whole pickup: for
        // example, stacks of 30 and 20 with a pickup of 10 total 60, and the first stack grows to
        // 40 and is re-tagged.
        if (totalArrows <= maxStack) {
            for (ItemStack arrow : arrowStacks) {
                if (maxStack - arrow.getAmount() >= newArrow.getAmount()) {
                    String oldHash = arrow.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
                    globalHashMap.remove(oldHash);
                    arrow.setAmount(arrow.getAmount() + newArrow.getAmount());
                    long timestamp = System.currentTimeMillis();
                    String newHash = calculateHash(player.getName(), arrow.getType().name(), timestamp, arrow.getAmount());
                    ItemMeta meta = arrow.getItemMeta();
                    meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, newHash);
                    arrow.setItemMeta(meta);
                    globalHashMap.put(newHash, player.getUniqueId());
                    // The pickup's own tag, issued moments earlier in handleArrowPickup, is
                    // dropped because its arrows now belong to the merged stack.
                    String pickupHash = newArrow.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
                    if (pickupHash != null) globalHashMap.remove(pickupHash);
                    int mergedAmount = newArrow.getAmount();
                    newArrow.setAmount(0);
                    if (configManager.isDebugEnabled()) {
                        plugin.getLogger().info("Merged " + mergedAmount + " arrows into existing stack for " + player.getName());
                    }
                    break;
                }
            }
            // Reached with arrows left only when no tagged arrow stack was found, so the pickup is
            // added with its own tag.
            if (newArrow.getAmount() > 0) {
                inventory.addItem(newArrow);
            }
        } else {
            // Over the limit, every tagged arrow stack and its tag are removed and replaced by one
            // fresh stack of exactly the limit; for example 50 plus 20 plus a pickup of 10, which
            // is 80, becomes 64 and the surplus is discarded.
            for (ItemStack arrow : arrowStacks) {
                String hash = arrow.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
                globalHashMap.remove(hash);
                inventory.remove(arrow);
            }
            ItemStack newStack = new ItemStack(Material.ARROW, maxStack);
            // Whitelisted players never reach here, since handleArrowPickup returns first, so the
            // fresh stack is tagged unless arrows are blacklisted.
            assignHashToItem(player, newStack);
            inventory.addItem(newStack);
            if (configManager.isDebugEnabled()) {
                plugin.getLogger().warning("Capped arrow stacks at " + maxStack + " for player " + player.getName());
            }
        }
        // The pickup is now in the inventory or dropped, so the server must not add it again.
        newArrow.setAmount(0);
    }
}
