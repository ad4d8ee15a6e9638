// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A YAML document read and written by SnakeYAML. Sections are views on nested maps of the same
 * document; set and save lock the document, so a save off the main thread sees whole entries.
 */
public class YamlConfiguration implements ConfigurationSection {
    private final Map<String, Object> map;
    /**
     * One lock for a document and all its section views; Bukkit's configuration takes no lock at
     * all.
     */
    private final Object lock;

    public YamlConfiguration() {
        this(new LinkedHashMap<>(), null);
    }

    private YamlConfiguration(Map<String, Object> map, Object lock) {
        this.map = map;
        this.lock = lock == null ? this : lock;
    }

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            if (root instanceof Map<?, ?> values) {
                config.map.putAll(copy(values));
            }
        } catch (IOException | RuntimeException e) {
            // A missing file is reported too, whereas Bukkit logs only read or parse errors.
            System.out.println("[SEVERE] Cannot load " + file + ": " + e);
        }
        return config;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String text;
        synchronized (lock) {
            text = new Yaml(options).dump(map);
        }
        // The folder must already exist here, whereas Bukkit's save creates missing parent folders
        // first.
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> copy(Map<?, ?> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((k, v) -> result.put(String.valueOf(k), v instanceof Map<?, ?> m ? copy(m) : v));
        return result;
    }

    private Object get(String path) {
        Object value = map;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> m)) return null;
            value = m.get(part);
        }
        return value;
    }

    /**
     * Deep is ignored and only top-level keys come back, whereas Bukkit with true also lists
     * nested paths.
     */
    @Override
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }
    @Override
    public boolean contains(String path) { return get(path) != null; }
    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every non-null entry is kept through its toString, whereas Bukkit keeps only strings
            // and primitive wrappers.
            list.stream().filter(v -> v != null).forEach(v -> result.add(v.toString()));
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new YamlConfiguration((Map<String, Object>) m, lock) : null;
    }

    /** A null value removes the path; missing parents are created. */
    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        synchronized (lock) {
            String[] parts = path.split("\\.");
            Map<String, Object> parent = map;
            for (int i = 0; i < parts.length - 1; i++) {
                if (!(parent.get(parts[i]) instanceof Map)) {
                    parent.put(parts[i], new LinkedHashMap<String, Object>());
                }
                parent = (Map<String, Object>) parent.get(parts[i]);
            }
            if (value == null) {
                parent.remove(parts[parts.length - 1]);
            } else {
                parent.put(parts[parts.length - 1], value instanceof Map<?, ?> m ? copy(m) : value);
            }
        }
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        set(path, copy(values));
        return getConfigurationSection(path);
    }
}
