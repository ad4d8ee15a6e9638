/*
 * Tests /antidupe by sending each command as a line to a fresh StandInServer built in its own
 * temporary folder. In that server the op Steve holds five diamonds and Alex is not an op. Each
 * test reads back either the chat lines its own commands produced, through says, or config.yml
 * reread from disk through savedConfig. Reading the file checks that a change was saved, not just
 * held in memory.
 */
package org.lordavo.blocksigningplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordavo.blocksigningplugin.TestServers.dataFolder;
import static org.lordavo.blocksigningplugin.TestServers.hash;
import static org.lordavo.blocksigningplugin.TestServers.plugin;
import static org.lordavo.blocksigningplugin.TestServers.run;
import static org.lordavo.blocksigningplugin.TestServers.slot;
import static org.lordavo.blocksigningplugin.TestServers.start;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Jobs 4 to 9: /antidupe, run by the op Steve unless said otherwise. */
class CommandTest {
    /**
     * The full usage line, with the recipient prefix that every output line carries. It is sent
     * for a bare /antidupe and for an unknown subcommand alike.
     */
    private static final String USAGE = "Steve sees: Usage: /antidupe [addcustom|modifyhash [custom-hash]|viewhash"
            + "|whitelist <add|remove> <player>|setstacksize <material> <size>]";

    @TempDir
    Path dir;
    StandInServer server;

    @BeforeEach
    void startWithSteveHoldingDiamonds() throws Exception {
        // The op flag is what lets Steve pass the permission check that Alex fails. The diamonds
        // are the held item that addcustom, modifyhash and viewhash act on.
        server = run(start(dir), "join Steve op", "join Alex", "give Steve DIAMOND 5");
    }

    /**
     * Returns only the lines added while these commands ran. It notes the output size first and
     * slices from there.
     */
    private List<String> says(String... lines) throws InterruptedException {
        int from = server.output.size();
        run(server, lines);
        // subList is a live view of the output list, so callers compare it before running any
        // further lines.
        return server.output.subList(from, server.output.size());
    }

    private YamlConfiguration savedConfig() {
        return YamlConfiguration.loadConfiguration(dataFolder(dir).resolve("config.yml").toFile());
    }

    @Test
    void usageAndRefusals() throws Exception {
        // An empty argument list and an unknown word both fall back to the same usage text.
        assertEquals(List.of(USAGE), says("Steve /antidupe"));
        assertEquals(List.of(USAGE), says("Steve /antidupe frobnicate"));
        assertEquals(List.of("console sees: This command can only be used by players!"), says("console /antidupe viewhash"));
        assertEquals(List.of("Alex sees: You don't have permission to use this command!"), says("Alex /antidupe viewhash"));
    }

    @Test
    void addCustomListsTheHeldMaterialOnce() throws Exception {
        // One addcustom both saves the material name to custom-items and makes plain diamonds
        // count as unique items at once.
        assertTrue(says("Steve /antidupe addcustom").contains("Steve sees: Successfully added DIAMOND to custom items list!"));
        assertEquals(List.of("DIAMOND"), savedConfig().getStringList("custom-items"));
        assertTrue(plugin(server).getItemManager().isUniqueItem(new ItemStack(Material.DIAMOND)));
        assertTrue(says("Steve /antidupe addcustom").contains("Steve sees: This item is already in the custom items list!"));
        // Slot 5 is empty, so switching the hand there leaves nothing to add.
        assertTrue(says("hold Steve 5", "Steve /antidupe addcustom")
                .contains("Steve sees: You must be holding an item to add it as a custom item!"));
    }

    @Test
    void modifyHashRetagsTheHeldItem() throws Exception {
        run(server, "Steve /antidupe modifyhash my-hash");
        // A hash given as an argument is stored as is.
        assertEquals("my-hash", hash(server, slot(server, "Steve", 0)));
        run(server, "Steve /antidupe modifyhash");
        // With no argument, a new 32-character lowercase hex hash is generated, and the reply
        // echoes it.
        String generated = hash(server, slot(server, "Steve", 0));
        assertTrue(generated.matches("[0-9a-f]{32}"), generated);
        assertTrue(server.output.contains("Steve sees: Successfully modified hash of DIAMOND to: " + generated));
    }

    @Test
    void viewHashShowsTheHashOrItsAbsence() throws Exception {
        // The diamonds came from give, which does not tag stacks, so they start with no hash.
        assertEquals(List.of("Steve sees: This item has no hash assigned!"), says("Steve /antidupe viewhash"));
        assertEquals(List.of("Steve sees: Successfully modified hash of DIAMOND to: abc", "Steve sees: Hash of DIAMOND: abc"),
                says("Steve /antidupe modifyhash abc", "Steve /antidupe viewhash"));
    }

    @Test
    void whitelistAddsAndRemovesOnlinePlayers() throws Exception {
        String alex = server.player("Alex").getUniqueId().toString();
        assertEquals(List.of("Steve sees: Added Alex to the anti-dupe whitelist."), says("Steve /antidupe whitelist add Alex"));
        // The whitelist stores the player's UUID string, not the name.
        assertEquals(List.of(alex), savedConfig().getStringList("whitelisted-players"));
        assertEquals(List.of("Steve sees: Player Alex is already whitelisted!"), says("Steve /antidupe whitelist add Alex"));
        // Bob never joined, so the name lookup finds no one.
        assertEquals(List.of("Steve sees: Player Bob not found or not online!"), says("Steve /antidupe whitelist add Bob"));
        // An action other than add or remove gets the whitelist's own usage line, not the general
        // one.
        assertEquals(List.of("Steve sees: Usage: /antidupe whitelist <add|remove> <player>"), says("Steve /antidupe whitelist ban Alex"));
        assertEquals(List.of("Steve sees: Removed Alex from the anti-dupe whitelist."), says("Steve /antidupe whitelist remove Alex"));
        assertEquals(List.of(), savedConfig().getStringList("whitelisted-players"));
        assertEquals(List.of("Steve sees: Player Alex is not whitelisted!"), says("Steve /antidupe whitelist remove Alex"));
    }

    @Test
    void setStackSizeSavesOverridesAndClearsThemAtZero() throws Exception {
        ItemManager items = plugin(server).getItemManager();
        // The material is matched in lowercase and reported in uppercase, and the size is saved
        // under the lowercase key.
        assertEquals(List.of("Steve sees: Set custom stack size for DIAMOND to 8."), says("Steve /antidupe setstacksize diamond 8"));
        assertEquals(8, savedConfig().getInt("custom-stack-sizes.diamond"));
        assertEquals(8, items.getMaxStackSize(new ItemStack(Material.DIAMOND)));
        // Zero is refused, yet it still removes the saved override. The diamond then falls back to
        // its normal limit of 64.
        assertEquals(List.of("Steve sees: Invalid stack size: 0. Must be a positive number."), says("Steve /antidupe setstacksize diamond 0"));
        assertFalse(savedConfig().contains("custom-stack-sizes.diamond"));
        assertEquals(64, items.getMaxStackSize(new ItemStack(Material.DIAMOND)));
        // gold is not a material name, and many is not a number. Both give the same combined
        // message.
        assertEquals(List.of("Steve sees: Invalid material or stack size: gold, 8"), says("Steve /antidupe setstacksize gold 8"));
        assertEquals(List.of("Steve sees: Invalid material or stack size: diamond, many"), says("Steve /antidupe setstacksize diamond many"));
    }
}
