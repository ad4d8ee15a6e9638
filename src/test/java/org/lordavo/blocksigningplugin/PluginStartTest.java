/*
 * Covers start-up and shutdown of the plug-in, the replacement of old config files, and how config
 * values are read. The first test builds the server on an empty folder, so the plug-in writes its
 * own default files. The other tests write config.yml before the server starts. Warnings are
 * checked in the server output, with their level and plug-in prefix.
 */
package org.lordavo.blocksigningplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordavo.blocksigningplugin.TestServers.dataFolder;
import static org.lordavo.blocksigningplugin.TestServers.hash;
import static org.lordavo.blocksigningplugin.TestServers.plugin;
import static org.lordavo.blocksigningplugin.TestServers.run;
import static org.lordavo.blocksigningplugin.TestServers.slot;
import static org.lordavo.blocksigningplugin.TestServers.start;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Jobs 1 to 3: enable and disable, the config version check, config loading. */
class PluginStartTest {
    @TempDir
    Path dir;

    @Test
    void enableSetsUpDataFolderAndTimersAndBindsCommand() throws Exception {
        // The three data files already exist right after construction, so building the server is
        // what enables the plug-in.
        StandInServer server = new StandInServer(dir.toFile());
        for (String file : new String[] {"config.yml", "bans.yml", "dupe_log.yml"}) {
            assertTrue(Files.exists(dataFolder(dir).resolve(file)), file);
        }
        assertTrue(server.output.contains("[BlockSigningPlugin] BlockSigningPlugin enabled successfully!"));
        // give leaves the stone untagged. The timer runs at tick 1, but that pass skips Steve, who
        // joined under a second ago. The pass at tick 21 then tags the stone, so viewhash can show
        // a hash.
        run(server, "join Steve op", "give Steve STONE 20", "tick 21", "Steve /antidupe viewhash", "stop");
        String hash = hash(server, slot(server, "Steve", 0));
        assertTrue(hash.matches("[0-9a-f]{32}"), hash);
        assertTrue(server.output.contains("Steve sees: Hash of STONE: " + hash));
        assertTrue(server.output.contains("[BlockSigningPlugin] BlockSigningPlugin disabled!"));
    }

    @Test
    void outdatedOrUnversionedConfigIsReplacedWithTheDefault() throws Exception {
        // The two cases are an old version string and no version key at all. For the missing key,
        // the warning reports 0.0.
        for (String version : new String[] {"config-version: \"1.0\"", "# no version"}) {
            Path folder = Files.createTempDirectory(dir, "server");
            Files.createDirectories(dataFolder(folder));
            // debug: true is written so that finding debug: false afterwards proves the whole file
            // was replaced, not merged.
            Files.writeString(dataFolder(folder).resolve("config.yml"), version + "\ndebug: true\n");
            StandInServer server = new StandInServer(folder.toFile());
            String config = TestServers.file(folder, "config.yml");
            assertTrue(config.contains("config-version: \"1.2\"") && config.contains("debug: false"), config);
            String seen = version.startsWith("#") ? "0.0" : "1.0";
            assertTrue(server.output.contains("[WARNING] [BlockSigningPlugin] Outdated config.yml version (" + seen
                    + ") detected. Replacing with version 1.2"), String.join("\n", server.output));
        }
    }

    @Test
    void configValuesTakeEffectAndBadEntriesAreSkipped() throws Exception {
        // Each bad entry is skipped with its own warning, and the valid entries beside it still
        // apply.
        StandInServer server = start(dir, "blacklisted-items: [stone, NOT_A_THING]", "debug: true",
                "whitelisted-players: [not-a-uuid]", "custom-stack-sizes: {diamond: 8, bogus: 3, egg: 0}",
                "scan-interval-seconds: 1");
        for (String warning : new String[] {"Invalid material in blacklisted-items: NOT_A_THING",
                "Invalid UUID in whitelisted-players: not-a-uuid", "Invalid material in custom-stack-sizes: bogus",
                "Invalid stack size for egg: 0"}) {
            assertTrue(server.output.contains("[WARNING] [BlockSigningPlugin] " + warning), warning);
        }
        assertEquals(8, plugin(server).getItemManager().getMaxStackSize(new ItemStack(Material.DIAMOND)));
        // egg: 0 is rejected, so eggs keep their normal limit of 16.
        assertEquals(16, plugin(server).getItemManager().getMaxStackSize(new ItemStack(Material.EGG)));

        run(server, "join Steve", "pickup Steve STONE 5", "pickup Steve DIAMOND_SWORD 1");
        // Stone is blacklisted, so the picked-up stone in slot 0 gets no tag. The diamond sword
        // goes to slot 1 and is tagged.
        assertFalse(slot(server, "Steve", 0).hasItemMeta());
        assertTrue(server.output.contains("[BlockSigningPlugin] Skipping pickup for Steve: Item is null, air, or blacklisted"));

        // The scan timer runs at the first tick, then every 20 ticks.
        run(server, "tick 1", "copy Steve 1 Steve", "tick 18");
        // The copy of the tagged sword survives ticks 2 to 19, because no scan runs between the
        // first and the second timer pass.
        assertNotNull(slot(server, "Steve", 2));
        run(server, "tick 2");
        // Tick 21 is the second pass at a one-second interval, and it removes the duplicate.
        assertNull(slot(server, "Steve", 2));
    }
}
