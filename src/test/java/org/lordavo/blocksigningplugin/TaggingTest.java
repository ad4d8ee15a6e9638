/*
 * Checks when stacks get a hash and when a merge gives the combined stack a new one. Sources are
 * pickups, joins, clicks, arrow pickups and the timer's pass over untagged stacks. assertStack
 * checks Steve's slot for type, amount and a present hash. stacks counts Steve's non-empty slots,
 * to show that a merge left no extra stack behind.
 */
package org.lordavo.blocksigningplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordavo.blocksigningplugin.TestServers.hash;
import static org.lordavo.blocksigningplugin.TestServers.run;
import static org.lordavo.blocksigningplugin.TestServers.slot;
import static org.lordavo.blocksigningplugin.TestServers.start;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Jobs 10, 11, 12, 14 and 17: stacks get hashes, and merges get new ones. */
class TaggingTest {
    @TempDir
    Path dir;

    private static void assertStack(StandInServer server, int slot, Material type, int amount) {
        ItemStack item = slot(server, "Steve", slot);
        assertNotNull(item, "slot " + slot);
        // Type and amount are compared as one string, so a failure shows both.
        assertEquals(type + " x" + amount, item.getType() + " x" + item.getAmount());
        assertNotNull(hash(server, item), "hash in slot " + slot);
    }

    private static long stacks(StandInServer server) {
        return Arrays.stream(server.player("Steve").getInventory().getContents()).filter(Objects::nonNull).count();
    }

    @Test
    void pickupMergesIntoATaggedStackThatHoldsIt() throws Exception {
        // The sword takes slot 0 and is not stacked onto, so the stone lands in slot 1.
        StandInServer server = run(start(dir), "join Steve", "pickup Steve DIAMOND_SWORD 1", "pickup Steve STONE 20");
        assertStack(server, 0, Material.DIAMOND_SWORD, 1);
        assertStack(server, 1, Material.STONE, 20);
        String before = hash(server, slot(server, "Steve", 1));
        run(server, "pickup Steve STONE 10");
        assertStack(server, 1, Material.STONE, 30);
        // A merge replaces the hash, so the new total is not tied to the old tag.
        assertNotEquals(before, hash(server, slot(server, "Steve", 1)));
        assertEquals(2, stacks(server));
        run(server, "pickup Steve STONE 40");
        // 30 + 40 = 70 is over 64, so the pickup starts a new tagged stack in slot 2.
        assertStack(server, 2, Material.STONE, 40);
    }

    @Test
    void joinTagsEveryStack() throws Exception {
        // give leaves stacks untagged. It is the rejoin that tags both of them.
        StandInServer server = run(start(dir), "join Steve", "give Steve STONE 20", "give Steve DIAMOND 5", "quit Steve", "join Steve");
        assertStack(server, 0, Material.STONE, 20);
        assertStack(server, 1, Material.DIAMOND, 5);
    }

    @Test
    void clickMergesTheCursorIntoTheClickedStack() throws Exception {
        StandInServer server = run(start(dir), "join Steve", "pickup Steve STONE 30", "give Steve STONE 10");
        String before = hash(server, slot(server, "Steve", 0));
        // This click moves the untagged 10 in slot 1 onto the 30 in slot 0.
        run(server, "click Steve 1 0");
        assertStack(server, 0, Material.STONE, 40);
        assertNotEquals(before, hash(server, slot(server, "Steve", 0)));
        assertNull(slot(server, "Steve", 1));
        // This click is cancelled and leaves the stack as it was.
        run(server, "click Steve 0 -1");
        assertTrue(server.output.contains("Steve's click was cancelled"));
        assertStack(server, 0, Material.STONE, 40);
    }

    @Test
    void arrowPickupsAreTaggedMergedAndCapped() throws Exception {
        StandInServer server = run(start(dir), "join Steve", "arrow Steve 10");
        assertStack(server, 0, Material.ARROW, 10);
        assertEquals(1, stacks(server));
        run(server, "arrow Steve 5");
        assertStack(server, 0, Material.ARROW, 15);
        assertEquals(1, stacks(server));
        // 15 + 30 + 30 = 75 is cut to 64 in the one stack, and no second stack is made.
        run(server, "arrow Steve 30", "arrow Steve 30");
        assertStack(server, 0, Material.ARROW, 64);
        assertEquals(1, stacks(server));
        run(server, "join Alex", "arrow Alex 70");
        // Even a single pickup of 70 arrows is cut to 64.
        assertEquals(64, slot(server, "Alex", 0).getAmount());
    }

    @Test
    void untaggedPassMergesIntoATaggedStackElseTagsTheStackOncePerInterval() throws Exception {
        // Slot 0 holds 40 tagged stone. Slots 1 and 2 hold 20 stone and 5 diamonds, both untagged
        // because they came from give.
        StandInServer server = run(start(dir, "debug: true"), "join Steve", "pickup Steve STONE 40", "give Steve STONE 20",
                "give Steve DIAMOND 5", "tick 1");
        // The join's pass was under a second ago, so the timer's first pass skips Steve.
        assertNull(hash(server, slot(server, "Steve", 1)));
        // The pass at tick 21 merges the 20 stone into slot 0, making 60. The diamonds have no
        // tagged stack to join, so they are tagged where they lie.
        run(server, "tick 20");
        assertStack(server, 0, Material.STONE, 60);
        assertNull(slot(server, "Steve", 1));
        assertStack(server, 2, Material.DIAMOND, 5);
        // A stack that was merged is not reported, nor tagged, as unstacked.
        assertFalse(server.output.contains("[BlockSigningPlugin] Assigned new hash to unstacked item STONE (crafting/shop) for Steve"));
        // Of two equal untagged stacks, only the one that merged leaves; the other, too big to
        // merge, is tagged where it lies.
        run(server, "give Steve STONE 4", "copy Steve 1 Steve", "tick 40");
        assertStack(server, 0, Material.STONE, 64);
        assertNull(slot(server, "Steve", 1));
        assertStack(server, 3, Material.STONE, 4);
    }
}
