// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A plug-in's main class. Only JavaPluginLoader creates one; what it read from plugin.yml is in
 * place before the subclass's field initialisers run.
 */
public abstract class JavaPlugin implements Plugin {
    static Server loadingServer;
    static String loadingName;
    static File loadingDataFolder;
    static Map<String, PluginCommand> loadingCommands;
    static Handler loadingLogHandler;

    private final Server server = loadingServer;
    private final String name = loadingName;
    private final File dataFolder = loadingDataFolder;
    private final Map<String, PluginCommand> commands = loadingCommands;
    /** Prefixes every line with "[name] ". */
    private final Logger logger = new Logger(name, null) {
        @Override
        public void log(LogRecord record) {
            record.setMessage("[" + name + "] " + record.getMessage());
            super.log(record);
        }
    };
    private YamlConfiguration config;

    protected JavaPlugin() {
        logger.setUseParentHandlers(false);
        logger.addHandler(loadingLogHandler);
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override
    public String getName() { return name; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Read from the data folder's config.yml on first use. */
    public YamlConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    /** Copies a resource of the plug-in's jar into the data folder; an existing file stays unless replace. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        if (out.exists() && !replace) {
            logger.warning("Could not save " + path + ": it already exists");
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + path, e);
        }
    }
}
