/*
 * Shared helpers that build a server folder and read what the plug-in left behind. start takes the
 * bundled config.yml from the test classpath and rewrites selected lines. It writes the result
 * into the plug-in's data folder before the server is constructed, so the plug-in reads it on
 * enable. The remaining helpers run command lines in order, fetch the plug-in and inventory slots,
 * and read a stack's stored hash.
 */
package org.lordavo.blocksigningplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import standin.StandInServer;

/** Starts the stand-in server on a folder, as the console does, and reads what the plug-in did. */
final class TestServers {
    private TestServers() {}

    static Path dataFolder(Path dir) {
        return dir.resolve("plugins/BlockSigningPlugin");
    }

    /** Writes the jar's config.yml with each "key: value" line replacing the key's line, then starts. */
    static StandInServer start(Path dir, String... settings) throws Exception {
        String config;
        try (InputStream in = TestServers.class.getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String setting : settings) {
            // The key, up to and including its colon, is matched at the start of a line, so only
            // top-level keys are replaced. A setting whose key is not in the file is dropped
            // without notice.
            config = config.replaceAll("(?m)^" + setting.substring(0, setting.indexOf(':') + 1) + ".*$", setting);
        }
        Files.createDirectories(dataFolder(dir));
        Files.writeString(dataFolder(dir).resolve("config.yml"), config);
        return new StandInServer(dir.toFile());
    }

    static StandInServer run(StandInServer server, String... lines) throws InterruptedException {
        for (String line : lines) {
            // The lines run in the order given. Returning the server lets a start and a run be
            // written as one expression.
            server.perform(line);
        }
        return server;
    }

    static BlockSigningPlugin plugin(StandInServer server) {
        return (BlockSigningPlugin) server.getPlugin();
    }

    static ItemStack slot(StandInServer server, String player, int slot) {
        // Gives null for an empty slot, which the tests check with assertNull.
        return server.player(player).getInventory().getItem(slot);
    }

    static String hash(StandInServer server, ItemStack item) {
        // The hash is the string stored under the plug-in's key. It is null for an untagged stack.
        return item.getItemMeta().getPersistentDataContainer().get(plugin(server).getKey(), PersistentDataType.STRING);
    }

    static String file(Path dir, String name) throws IOException {
        return Files.readString(dataFolder(dir).resolve(name));
    }
}
