// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Values stored on an item's meta under namespaced keys. */
public interface PersistentDataContainer {
    <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value);
    /** True when a value of that type is stored under the key. */
    <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type);
    <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type);
}
