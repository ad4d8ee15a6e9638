/*
 * Plugin entry point that builds the config, item, ban and scanner components in dependency order.
 * It then registers three listeners and the antidupe command executor, and starts three repeating
 * tasks whose periods come from the loaded config. Other classes reach the shared components back
 * through the getters.
 */
package org.lordavo.blocksigningplugin;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public class BlockSigningPlugin extends JavaPlugin {
    /**
     * Namespaced key named hash, created with this plugin as its namespace.
     */
    private final NamespacedKey key = new NamespacedKey(this, "hash");
    private ItemManager itemManager;
    private ConfigManager configManager;
    private BanManager banManager;
    private DuplicateScanner duplicateScanner;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        // Order matters here. Config must be written and loaded before the interval getters used
        // by the timers below are read. The bans and dupe-log files are opened before BanManager
        // is built.
        configManager.saveDefaultConfig();
        configManager.loadConfigValues();
        configManager.setupBansFile();
        configManager.setupDupeLogFile();
        itemManager = new ItemManager(this, configManager);
        banManager = new BanManager(this, configManager);
        duplicateScanner = new DuplicateScanner(this, itemManager, banManager, configManager);
        getServer().getPluginManager().registerEvents(new PlayerListener(this, itemManager, duplicateScanner), this);
        getServer().getPluginManager().registerEvents(new ArrowPickupListener(this, itemManager), this);
        getServer().getPluginManager().registerEvents(new EventListener(this, itemManager, configManager), this);
        getCommand("antidupe").setExecutor(new CommandHandler(this, itemManager, configManager));
        // Each timer first runs with zero delay and then repeats at its interval in ticks; for
        // example, scan-interval-seconds 5 becomes a 100-tick period.
        getServer().getScheduler().runTaskTimer(this, duplicateScanner::scanForDuplicates, 0L, configManager.getScanIntervalTicks());
        getServer().getScheduler().runTaskTimer(this, duplicateScanner::scanForCrossInventoryDuplicates, 0L, configManager.getCrossScanIntervalTicks());
        getServer().getScheduler().runTaskTimer(this, itemManager::checkForUnhashedItems, 0L, configManager.getUnhashedCheckIntervalTicks());
        getLogger().info("BlockSigningPlugin enabled successfully!");
    }

    @Override
    public void onDisable() {
        getLogger().info("BlockSigningPlugin disabled!");
    }

    public ConfigManager getConfigManager() { return configManager; }
    public ItemManager getItemManager() { return itemManager; }
    public NamespacedKey getKey() { return key; }
    public BanManager getBanManager() { return banManager; }
}
