/*
 * Implements the antidupe command for players only. The first argument selects a subcommand, each
 * gated by its own antidupe permission, and the remaining arguments are handed to ItemManager or
 * ConfigManager. Whitelist and stack-size changes are saved by ConfigManager itself, while
 * addcustom saves the config here after a successful add. Permission errors, bad usage and unknown
 * subcommands all reply with a message and return true, so Bukkit only shows its own usage text
 * when a handler's result is false or the command name is foreign.
 */
package org.lordavo.blocksigningplugin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandHandler implements CommandExecutor {
    private final BlockSigningPlugin plugin;
    private final ItemManager itemManager;
    private final ConfigManager configManager;

    public CommandHandler(BlockSigningPlugin plugin, ItemManager itemManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.itemManager = itemManager;
        this.configManager = configManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for any other command name lets Bukkit report that command's usage
        // instead.
        if (!command.getName().equalsIgnoreCase("antidupe")) return false;
        // Non-player senders are refused because every handler below takes a Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            return true;
        }
        Player player = (Player) sender;
        if (args.length == 0) {
            player.sendMessage("§cUsage: /antidupe [addcustom|modifyhash [custom-hash]|viewhash|whitelist <add|remove> <player>|setstacksize <material> <size>]");
            return true;
        }
        if (args[0].equalsIgnoreCase("addcustom")) {
            if (!player.hasPermission("antidupe.addcustom")) {
                player.sendMessage("§cYou don't have permission to use this command!");
                return true;
            }
            // ItemManager's result is passed straight back, so a failed add returns false and
            // Bukkit echoes the command's configured usage.
            return addCustomItem(player);
        }
        if (args[0].equalsIgnoreCase("modifyhash")) {
            if (!player.hasPermission("antidupe.modifyhash")) {
                player.sendMessage("§cYou don't have permission to use this command!");
                return true;
            }
            // The custom hash is optional: only the second argument is used, and null is passed
            // when the player types just modifyhash.
            String customHash = args.length > 1 ? args[1] : null;
            return itemManager.modifyItemHash(player, customHash);
        }
        if (args[0].equalsIgnoreCase("viewhash")) {
            if (!player.hasPermission("antidupe.viewhash")) {
                player.sendMessage("§cYou don't have permission to use this command!");
                return true;
            }
            return itemManager.viewItemHash(player);
        }
        if (args[0].equalsIgnoreCase("whitelist")) {
            if (!player.hasPermission("antidupe.whitelist")) {
                player.sendMessage("§cYou don't have permission to use this command!");
                return true;
            }
            // Both the action and the target name are required; any arguments after the third are
            // ignored.
            if (args.length < 3) {
                player.sendMessage("§cUsage: /antidupe whitelist <add|remove> <player>");
                return true;
            }
            return handleWhitelistCommand(player, args[1], args[2]);
        }
        if (args[0].equalsIgnoreCase("setstacksize")) {
            if (!player.hasPermission("antidupe.setstacksize")) {
                player.sendMessage("§cYou don't have permission to use this command!");
                return true;
            }
            if (args.length < 3) {
                player.sendMessage("§cUsage: /antidupe setstacksize <material> <size>");
                return true;
            }
            return handleSetStackSizeCommand(player, args[1], args[2]);
        }
        player.sendMessage("§cUsage: /antidupe [addcustom|modifyhash [custom-hash]|viewhash|whitelist <add|remove> <player>|setstacksize <material> <size>]");
        return true;
    }

    /**
     * The whole config is saved only when ItemManager reports success, so a failed attempt writes
     * nothing to disk.
     */
    private boolean addCustomItem(Player player) {
        boolean success = itemManager.addCustomItem(player);
        if (success) {
            configManager.saveConfig();
        }
        return success;
    }

    private boolean handleWhitelistCommand(Player sender, String action, String targetPlayerName) {
        // Lookup is by exact online name, so an offline player cannot be added or removed here,
        // even though the whitelist itself stores UUIDs.
        Player target = Bukkit.getPlayerExact(targetPlayerName);
        if (target == null) {
            sender.sendMessage("§cPlayer " + targetPlayerName + " not found or not online!");
            return true;
        }

        UUID targetUUID = target.getUniqueId();
        if (action.equalsIgnoreCase("add")) {
            // addWhitelistedPlayer returns false for a UUID already present and does not save in
            // that case, which leads to the already-whitelisted reply.
            if (configManager.addWhitelistedPlayer(targetUUID)) {
                sender.sendMessage("§aAdded " + targetPlayerName + " to the anti-dupe whitelist.");
                if (configManager.isDebugEnabled()) {
                    plugin.getLogger().info(sender.getName() + " added " + targetPlayerName + " to whitelist");
                }
            } else {
                sender.sendMessage("§cPlayer " + targetPlayerName + " is already whitelisted!");
            }
        } else if (action.equalsIgnoreCase("remove")) {
            if (configManager.removeWhitelistedPlayer(targetUUID)) {
                sender.sendMessage("§aRemoved " + targetPlayerName + " from the anti-dupe whitelist.");
                if (configManager.isDebugEnabled()) {
                    plugin.getLogger().info(sender.getName() + " removed " + targetPlayerName + " from whitelist");
                }
            } else {
                sender.sendMessage("§cPlayer " + targetPlayerName + " is not whitelisted!");
            }
        } else {
            // An action other than add or remove only repeats the usage text and still returns
            // true.
            sender.sendMessage("§cUsage: /antidupe whitelist <add|remove> <player>");
        }
        return true;
    }

    private boolean handleSetStackSizeCommand(Player sender, String materialName, String sizeStr) {
        try {
            // The material name is upper-cased, so arrow matches ARROW. An unknown material and a
            // non-numeric size both throw IllegalArgumentException, because NumberFormatException
            // extends it, and both land in the single catch below.
            Material material = Material.valueOf(materialName.toUpperCase());
            int stackSize = Integer.parseInt(sizeStr);
            // A size of zero or less makes setCustomStackSize drop any existing override, save,
            // and return false. For example, setstacksize arrow 0 removes the ARROW entry and
            // replies with the invalid-size message.
            if (configManager.setCustomStackSize(material, stackSize)) {
                sender.sendMessage("§aSet custom stack size for " + material.name() + " to " + stackSize + ".");
                if (configManager.isDebugEnabled()) {
                    plugin.getLogger().info(sender.getName() + " set stack size for " + material.name() + " to " + stackSize);
                }
            } else {
                sender.sendMessage("§cInvalid stack size: " + stackSize + ". Must be a positive number.");
            }
        } catch (IllegalArgumentException e) {
            sender.sendMessage("§cInvalid material or stack size: " + materialName + ", " + sizeStr);
        }
        return true;
    }
}
