// Stand-in for the server's plug-in loader; not the real one.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    /** Reads plugin.yml from the classpath and creates its main class, with the data folder pluginsFolder/name. */
    public static synchronized JavaPlugin loadPlugin(Server server, File pluginsFolder, Handler logHandler)
            throws IOException, ReflectiveOperationException {
        ClassLoader loader = JavaPluginLoader.class.getClassLoader();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found on the classpath");
            description = new Yaml().load(in);
        }
        Map<String, PluginCommand> commands = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((name, values) -> {
                Object usage = values instanceof Map<?, ?> m ? m.get("usage") : null;
                commands.put(name.toString(), new PluginCommand(name.toString(), usage == null ? "/" + name : usage.toString()));
            });
        }
        // A plugin.yml without name or main ends in a NullPointerException here, whereas the real
        // loader refuses it with an InvalidDescriptionException.
        String name = description.get("name").toString();
        JavaPlugin.loadingServer = server;
        JavaPlugin.loadingName = name;
        JavaPlugin.loadingDataFolder = new File(pluginsFolder, name);
        JavaPlugin.loadingCommands = commands;
        JavaPlugin.loadingLogHandler = logHandler;
        return (JavaPlugin) loader.loadClass(description.get("main").toString()).getDeclaredConstructor().newInstance();
    }
}
