/*
 * Holds the plugin's settings in memory, filled from config.yml by loadConfigValues, and keeps the
 * separate bans.yml and dupe_log.yml documents. The getters return the fields themselves, so
 * callers see and change the same collections that saveConfig writes back. Startup must call
 * saveDefaultConfig, loadConfigValues and both setup methods before the getters are used; until
 * then the intervals are zero and the two YAML documents are null. The whitelist and stack-size
 * mutators save config.yml whenever they change something.
 */
package org.lordavo.blocksigningplugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    private final BlockSigningPlugin plugin;
    /**
     * Enum-keyed collections are used for Material keys. The whitelist holds player UUIDs, and
     * custom items are kept as the raw strings read from the list.
     */
    private final Set<Material> blacklistedItems = EnumSet.noneOf(Material.class);
    private final Set<String> customItems = new HashSet<>();
    private final Set<UUID> whitelistedPlayers = new HashSet<>();
    private final Map<Material, Integer> customStackSizesConfig = new EnumMap<>(Material.class);
    private long scanIntervalTicks;
    private long crossScanIntervalTicks;
    private long unhashedCheckIntervalTicks;
    private boolean autoBanEnabled;
    private boolean debugEnabled;
    private File bansFile;
    private File dupeLogFile;
    private YamlConfiguration bansConfig;
    private YamlConfiguration dupeLogConfig;

    /**
     * Any config.yml whose config-version differs from this string is deleted and replaced by the
     * bundled default, which discards the user's edits.
     */
    private static final String CONFIG_VERSION = "1.2";

    public ConfigManager(BlockSigningPlugin plugin) {
        this.plugin = plugin;
    }

    public Set<Material> getBlacklistedItems() { return blacklistedItems; }
    public Set<String> getCustomItems() { return customItems; }
    public Set<UUID> getWhitelistedPlayers() { return whitelistedPlayers; }
    public Map<Material, Integer> getCustomStackSizesConfig() { return customStackSizesConfig; }
    public long getScanIntervalTicks() { return scanIntervalTicks; }
    public long getCrossScanIntervalTicks() { return crossScanIntervalTicks; }
    public long getUnhashedCheckIntervalTicks() { return unhashedCheckIntervalTicks; }
    public boolean isAutoBanEnabled() { return autoBanEnabled; }
    public boolean isDebugEnabled() { return debugEnabled; }
    public YamlConfiguration getBansConfig() { return bansConfig; }
    public YamlConfiguration getDupeLogConfig() { return dupeLogConfig; }

    public void saveDefaultConfig() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        // Check config version
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (configFile.exists()) {
            YamlConfiguration existingConfig = YamlConfiguration.loadConfiguration(configFile);
            // A missing key yields 0.0, which never equals CONFIG_VERSION, so a file without a
            // version is always replaced.
            String existingVersion = existingConfig.getString("config-version", "0.0");
            if (!CONFIG_VERSION.equals(existingVersion)) {
                plugin.getLogger().warning("Outdated config.yml version (" + existingVersion + ") detected. Replacing with version " + CONFIG_VERSION);
                // If the delete fails, the old file still exists, so the check below skips writing
                // the default and the old file stays in use.
                if (configFile.delete()) {
                    plugin.getLogger().info("Deleted outdated config.yml");
                } else {
                    plugin.getLogger().severe("Failed to delete outdated config.yml");
                }
            }
        }

        // Create new config.yml if it doesn't exist or was deleted
        if (!configFile.exists()) {
            // Passing false means an existing file is not overwritten; this line is only reached
            // when no file exists.
            plugin.saveResource("config.yml", false);
            plugin.getLogger().info("Created new config.yml with version " + CONFIG_VERSION);
        }
    }

    public void loadConfigValues() {
        // Each collection is cleared before it is filled, so a second load replaces the entries
        // instead of merging them. Invalid entries are logged and skipped rather than stopping the
        // load.
        blacklistedItems.clear();
        for (String item : plugin.getConfig().getStringList("blacklisted-items")) {
            try {
                blacklistedItems.add(Material.valueOf(item.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material in blacklisted-items: " + item);
            }
        }
        customItems.clear();
        customItems.addAll(plugin.getConfig().getStringList("custom-items"));
        whitelistedPlayers.clear();
        for (String uuid : plugin.getConfig().getStringList("whitelisted-players")) {
            try {
                whitelistedPlayers.add(UUID.fromString(uuid));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID in whitelisted-players: " + uuid);
            }
        }
        customStackSizesConfig.clear();
        // This contains check comes first because getConfigurationSection returns null for a
        // missing path.
        if (plugin.getConfig().contains("custom-stack-sizes")) {
            for (String key : plugin.getConfig().getConfigurationSection("custom-stack-sizes").getKeys(false)) {
                try {
                    Material material = Material.valueOf(key.toUpperCase());
                    int stackSize = plugin.getConfig().getInt("custom-stack-sizes." + key);
                    // Sizes of zero or less are rejected with a warning, matching the rule
                    // setCustomStackSize applies.
                    if (stackSize > 0) {
                        customStackSizesConfig.put(material, stackSize);
                    } else {
                        plugin.getLogger().warning("Invalid stack size for " + key + ": " + stackSize);
                    }
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid material in custom-stack-sizes: " + key);
                }
            }
        }
        // Seconds are multiplied by 20 ticks per second as a long: the default 5 gives 100 ticks,
        // 30 gives 600, and 1 gives 20.
        scanIntervalTicks = plugin.getConfig().getInt("scan-interval-seconds", 5) * 20L;
        crossScanIntervalTicks = plugin.getConfig().getInt("cross-inventory-scan-interval-seconds", 30) * 20L;
        unhashedCheckIntervalTicks = plugin.getConfig().getInt("unhashed-check-interval-seconds", 1) * 20L;
        autoBanEnabled = plugin.getConfig().getBoolean("auto-ban-enabled", false);
        debugEnabled = plugin.getConfig().getBoolean("debug", false);
    }

    public void saveConfig() {
        // Only custom items, the whitelist and the stack sizes are written back; every other key
        // keeps whatever the loaded config holds. Stack-size keys are saved as lower-case material
        // names, and loadConfigValues upper-cases them again on read.
        plugin.getConfig().set("custom-items", new ArrayList<>(customItems));
        plugin.getConfig().set("whitelisted-players", whitelistedPlayers.stream().map(UUID::toString).collect(Collectors.toList()));
        plugin.getConfig().createSection("custom-stack-sizes", customStackSizesConfig.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().name().toLowerCase(), Map.Entry::getValue)));
        plugin.saveConfig();
    }

    public void setupBansFile() {
        bansFile = new File(plugin.getDataFolder(), "bans.yml");
        if (!bansFile.exists()) {
            try {
                // If creation fails, loadConfiguration below still returns an empty document, and
                // later saves aim at the same path.
                bansFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create bans.yml", e);
            }
        }
        bansConfig = YamlConfiguration.loadConfiguration(bansFile);
    }

    public void setupDupeLogFile() {
        dupeLogFile = new File(plugin.getDataFolder(), "dupe_log.yml");
        if (!dupeLogFile.exists()) {
            try {
                dupeLogFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create dupe_log.yml", e);
            }
        }
        dupeLogConfig = YamlConfiguration.loadConfiguration(dupeLogFile);
    }

    public void saveBansFile() {
        // The save runs on an asynchronous scheduler task, so the file write happens off the main
        // server thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                bansConfig.save(bansFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save bans.yml", e);
            }
        });
    }

    public void saveDupeLogFile() {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                dupeLogConfig.save(dupeLogFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save dupe_log.yml", e);
            }
        });
    }

    /**
     * Set.add returns false for a duplicate UUID, and then nothing is saved.
     */
    public boolean addWhitelistedPlayer(UUID uuid) {
        boolean added = whitelistedPlayers.add(uuid);
        if (added) {
            saveConfig();
        }
        return added;
    }

    public boolean removeWhitelistedPlayer(UUID uuid) {
        boolean removed = whitelistedPlayers.remove(uuid);
        if (removed) {
            saveConfig();
        }
        return removed;
    }

    /**
     * A non-positive size removes the override and still saves before returning false.
     */
    public boolean setCustomStackSize(Material material, int stackSize) {
        if (stackSize <= 0) {
            customStackSizesConfig.remove(material);
            saveConfig();
            return false;
        }
        customStackSizesConfig.put(material, stackSize);
        saveConfig();
        return true;
    }
}
