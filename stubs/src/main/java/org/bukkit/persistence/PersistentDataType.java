// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.persistence;

/** How a value is stored (T) and what callers get back (Z). */
public interface PersistentDataType<T, Z> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<Z> getComplexType();
}
