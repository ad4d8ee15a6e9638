/*
 * Covers what the scans remove, what they write to dupe_log.yml and bans.yml, and whom they kick.
 * The servers run on temporary folders, some with auto-ban-enabled set through start. The saved
 * helper rereads a data file from disk after the server stops. Stopping first makes the assertions
 * see the saved state.
 */
package org.lordavo.blocksigningplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordavo.blocksigningplugin.TestServers.dataFolder;
import static org.lordavo.blocksigningplugin.TestServers.hash;
import static org.lordavo.blocksigningplugin.TestServers.run;
import static org.lordavo.blocksigningplugin.TestServers.slot;
import static org.lordavo.blocksigningplugin.TestServers.start;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Jobs 13, 15, 16 and 18: the scans, the dupe log and the bans. */
class ScanTest {
    @TempDir
    Path dir;

    private YamlConfiguration saved(String file) {
        return YamlConfiguration.loadConfiguration(dataFolder(dir).resolve(file).toFile());
    }

    @Test
    void joinScanCapsUntaggedExcessArrowsToOneTaggedStack() throws Exception {
        // The two given stacks of 40 arrows are untagged. On rejoin, the 80 arrows are cut to a
        // single tagged stack of 64.
        StandInServer server = run(start(dir), "join Steve", "give Steve ARROW 40", "give Steve ARROW 40",
                "quit Steve", "join Steve", "stop");
        assertEquals(64, slot(server, "Steve", 0).getAmount());
        assertTrue(hash(server, slot(server, "Steve", 0)).matches("[0-9a-f]{32}"));
        assertNull(slot(server, "Steve", 1));
        // The first log entry is numbered 0, and excess arrows are logged under the word
        // ExcessArrows instead of a hash.
        assertEquals("ExcessArrows", saved("dupe_log.yml").getString("0.hash"));
        assertTrue(server.output.stream().noneMatch(line -> line.startsWith("[SEVERE]")), String.join("\n", server.output));
    }

    @Test
    void duplicateScanRemovesTellsLogsAndBansTheHolder() throws Exception {
        // The sword and bow are tagged on pickup, in slots 0 and 1, and their copies land in slots
        // 2 and 3.
        StandInServer server = run(start(dir, "auto-ban-enabled: true"), "join Steve", "pickup Steve DIAMOND_SWORD 1",
                "pickup Steve BOW 1", "copy Steve 0 Steve", "copy Steve 1 Steve");
        String sword = hash(server, slot(server, "Steve", 0));
        // The rejoin after the scan shows that the ban holds.
        run(server, "tick 1", "join Steve", "stop");
        assertTrue(server.output.containsAll(List.of("Steve sees title: NO DUPING!", "Steve sees: Duplicate item removed: " + sword)));
        // The stacks are handled in no set order: the first kicks, the last one's reason stands.
        for (String seen : new String[] {"Steve was kicked: Item duplication detected (Hash: ", "Steve was refused: You are banned"}) {
            assertTrue(server.output.stream().anyMatch(line -> line.startsWith(seen)), seen);
        }
        for (int i = 0; i < 4; i++) {
            // Originals and copies alike are removed. The scan cannot tell which stack came first.
            assertNull(slot(server, "Steve", i));
        }
        // One entry per duplicated hash, so two in all.
        assertEquals(2, saved("dupe_log.yml").getKeys(false).size());
        assertEquals("Steve", saved("bans.yml").getString(server.player("Steve").getUniqueId() + ".name"));
    }

    @Test
    void withoutAutoBanDetectionsAreLoggedButNobodyIsBanned() throws Exception {
        StandInServer server = run(start(dir), "join Steve", "pickup Steve DIAMOND_SWORD 1", "copy Steve 0 Steve", "tick 1", "stop");
        // Even without a ban, every stack carrying the duplicated hash is removed.
        assertNull(slot(server, "Steve", 0));
        assertTrue(server.getOnlinePlayers().contains(server.player("Steve")));
        assertEquals(1, saved("dupe_log.yml").getKeys(false).size());
        assertEquals(0, saved("bans.yml").getKeys(false).size());
    }

    @Test
    void crossInventoryScanRemovesTheHashFromEveryHolder() throws Exception {
        // Each player holds a single stack, so no per-inventory check fires. Only the comparison
        // across players sees the shared hash.
        StandInServer server = run(start(dir, "auto-ban-enabled: true"), "join Steve", "join Alex", "pickup Steve DIAMOND 5",
                "copy Steve 0 Alex");
        String hash = hash(server, slot(server, "Steve", 0));
        run(server, "tick 1", "stop");
        for (String player : new String[] {"Steve", "Alex"}) {
            assertNull(slot(server, player, 0));
            assertTrue(server.output.contains(player + " sees: Cross-inventory duplicate removed: " + hash));
            assertTrue(server.output.contains(player + " was kicked: Cross-inventory item duplication detected (Hash: " + hash + ")"));
            // Both holders are banned with a reason, not only the player who made the copy.
            assertFalse(saved("bans.yml").getString(server.player(player).getUniqueId() + ".reason", "").isEmpty());
        }
        assertEquals(2, saved("dupe_log.yml").getKeys(false).size());
    }
}
