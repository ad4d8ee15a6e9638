/*
 * Checks ItemManager's stack limits and its unique-item rule directly, and then the hash scan and
 * the whitelist on a live server. The item helper builds a stack with an optional Unbreaking
 * enchant and a display name. A null name is passed where no name is wanted. Each test starts its
 * own server on a temporary folder, with any config lines given to start.
 */
package org.lordavo.blocksigningplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordavo.blocksigningplugin.TestServers.hash;
import static org.lordavo.blocksigningplugin.TestServers.plugin;
import static org.lordavo.blocksigningplugin.TestServers.run;
import static org.lordavo.blocksigningplugin.TestServers.slot;
import static org.lordavo.blocksigningplugin.TestServers.start;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The rules the jobs rest on: stack limits, unique items, hash totals and the whitelist. */
class RulesTest {
    @TempDir
    Path dir;

    private static ItemStack item(Material type, boolean enchanted, String name) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        // The last argument true lets the enchant level ignore its normal bounds.
        if (enchanted) meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void maxStackSizeChecksEnchantsAndTippedArrowsThenConfigThenTableThenGame() throws Exception {
        ItemManager items = plugin(start(dir, "custom-stack-sizes: {arrow: 10, ender_eye: 4}")).getItemManager();
        // The enchant check comes before the config, so this enchanted arrow is capped at 1 even
        // though arrow: 10 is set.
        assertEquals(1, items.getMaxStackSize(item(Material.ARROW, true, null)));
        // Only a named tipped arrow is capped at 1. A plain one keeps 64.
        assertEquals(1, items.getMaxStackSize(item(Material.TIPPED_ARROW, false, "Poison")));
        assertEquals(64, items.getMaxStackSize(new ItemStack(Material.TIPPED_ARROW)));
        assertEquals(10, items.getMaxStackSize(new ItemStack(Material.ARROW)));
        assertEquals(4, items.getMaxStackSize(new ItemStack(Material.ENDER_EYE)));
        // Neither material is in custom-stack-sizes, so both get 16 from the later steps.
        assertEquals(16, items.getMaxStackSize(new ItemStack(Material.EXPERIENCE_BOTTLE)));
        assertEquals(16, items.getMaxStackSize(new ItemStack(Material.BUCKET)));
    }

    @Test
    void uniqueItemsAreCustomListedNamedEnchantedOrUnstackable() throws Exception {
        ItemManager items = plugin(start(dir, "custom-items: [DIAMOND]")).getItemManager();
        assertTrue(items.isUniqueItem(new ItemStack(Material.DIAMOND)));
        assertTrue(items.isUniqueItem(item(Material.STONE, false, "Keystone")));
        assertTrue(items.isUniqueItem(item(Material.STONE, true, null)));
        // The sword counts as unique because it does not stack, even without a name or enchant.
        assertTrue(items.isUniqueItem(new ItemStack(Material.DIAMOND_SWORD)));
        assertFalse(items.isUniqueItem(new ItemStack(Material.STONE)));
        assertFalse(items.isUniqueItem(new ItemStack(Material.AIR)));
    }

    @Test
    void scanAddsAmountsAcrossStacksOfOneHashAndFlagsTheStackThatCrossesTheLimit() throws Exception {
        // The two stone pickups total 70, which is over 64, so the second goes to a new stack in
        // slot 1. The diamonds end up in slot 2 (20 picked up) and slot 3 (30 given).
        StandInServer server = run(start(dir), "join Steve op", "pickup Steve STONE 40", "pickup Steve STONE 30",
                "pickup Steve DIAMOND 20", "give Steve DIAMOND 30");
        // Each modifyhash copies a hash onto the held stack, so slots 0 and 1 share one hash and
        // slots 2 and 3 share another.
        run(server, "hold Steve 1", "Steve /antidupe modifyhash " + hash(server, slot(server, "Steve", 0)),
                "hold Steve 3", "Steve /antidupe modifyhash " + hash(server, slot(server, "Steve", 2)), "tick 1");
        assertEquals(40, slot(server, "Steve", 0).getAmount());
        // The stone stacks add up to 40 + 30 = 70, which is over 64. The slot-1 stack crosses the
        // limit and is removed.
        assertNull(slot(server, "Steve", 1));
        assertEquals(20, slot(server, "Steve", 2).getAmount());
        // The diamonds add up to 20 + 30 = 50, which is within 64, so both stacks stay.
        assertEquals(30, slot(server, "Steve", 3).getAmount());
    }

    @Test
    void whitelistedPlayerIsSkippedByTaggingAndScans() throws Exception {
        StandInServer server = run(start(dir), "join Steve op", "join Alex", "Steve /antidupe whitelist add Steve",
                "pickup Steve STONE 40", "arrow Steve 10");
        // Steve was whitelisted before these pickups, so neither the stone nor the arrows got a
        // tag.
        assertFalse(slot(server, "Steve", 0).hasItemMeta());
        assertFalse(slot(server, "Steve", 1).hasItemMeta());
        run(server, "Steve /antidupe modifyhash shared", "copy Steve 0 Steve", "copy Steve 0 Alex", "give Steve STONE 10",
                "quit Steve", "join Steve", "tick 21");
        assertNotNull(slot(server, "Steve", 2));
        // Alex's copy survives too, even though the only other holder of the hash is Steve.
        assertNotNull(slot(server, "Alex", 0));
        // Neither the rejoin nor the timer tags the stone given later to a whitelisted player.
        assertFalse(slot(server, "Steve", 3).hasItemMeta());
        assertTrue(server.getOnlinePlayers().contains(server.player("Steve")));
    }
}
