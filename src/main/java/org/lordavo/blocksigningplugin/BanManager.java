package org.lordavo.blocksigningplugin;

import java.time.Instant;
import java.util.Date;

import org.bukkit.BanList;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Logs every duplicate detection to dupe_log.yml and, with auto-ban-enabled, bans the holder by
 * name, records the ban in bans.yml and kicks them.
 */
public class BanManager {
    private final BlockSigningPlugin plugin;
    private final ConfigManager configManager;

    public BanManager(BlockSigningPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Entries are numbered in the order they are logged, so detections in the same millisecond
     * never overwrite each other. The hash may also be a word such as ExcessArrows.
     */
    public void logDupeDetection(Player player, ItemStack item, String hash) {
        YamlConfiguration dupeLog = configManager.getDupeLogConfig();
        String entry = String.valueOf(dupeLog.getKeys(false).size());
        dupeLog.set(entry + ".player", player.getName());
        dupeLog.set(entry + ".uuid", player.getUniqueId().toString());
        dupeLog.set(entry + ".item", item.getType().name());
        dupeLog.set(entry + ".amount", item.getAmount());
        dupeLog.set(entry + ".hash", hash);
        dupeLog.set(entry + ".time", Instant.now().toString());
        configManager.saveDupeLogFile();
        if (configManager.isDebugEnabled()) {
            plugin.getLogger().info("Logged dupe detection for " + player.getName() + ": " + item.getType().name() + " " + hash);
        }
    }

    /**
     * Does nothing unless auto-ban-enabled is true. The ban is by name and has no expiry.
     */
    public void banPlayer(Player player, String reason) {
        if (!configManager.isAutoBanEnabled()) {
            if (configManager.isDebugEnabled()) {
                plugin.getLogger().info("Auto-ban disabled, not banning " + player.getName() + ": " + reason);
            }
            return;
        }
        YamlConfiguration bans = configManager.getBansConfig();
        String entry = player.getUniqueId().toString();
        bans.set(entry + ".name", player.getName());
        bans.set(entry + ".reason", reason);
        bans.set(entry + ".time", Instant.now().toString());
        configManager.saveBansFile();
        plugin.getServer().getBanList(BanList.Type.NAME).addBan(player.getName(), reason, (Date) null, plugin.getName());
        player.kickPlayer(reason);
        if (configManager.isDebugEnabled()) {
            plugin.getLogger().info("Banned " + player.getName() + ": " + reason);
        }
    }
}
