// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values under dotted paths such as "custom-stack-sizes.stone". */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    boolean getBoolean(String path, boolean def);
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
    void set(String path, Object value);
    ConfigurationSection createSection(String path, Map<?, ?> map);
}
