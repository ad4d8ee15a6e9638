// Stand-in for the server, written from what BlockSigningPlugin calls; not the real server.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** An item's meta: name, enchantments and stored values. ItemStack hands out copies. */
public final class StandInItemMeta implements ItemMeta, Cloneable {
    private String displayName;
    private Map<Enchantment, Integer> enchants = new HashMap<>();
    private Map<NamespacedKey, Object> data = new LinkedHashMap<>();

    @Override
    public boolean hasDisplayName() { return displayName != null; }
    @Override
    public void setDisplayName(String name) { displayName = name; }
    /** Nothing in this stand-in gives an item lore. */
    @Override
    public boolean hasLore() { return false; }
    @Override
    public boolean hasEnchants() { return !enchants.isEmpty(); }

    /**
     * The restriction flag is ignored and any level is stored, whereas the server's meta refuses a
     * level outside the enchantment's range unless the flag is true.
     */
    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return new PersistentDataContainer() {
            // A null value is stored and then reads as absent, whereas the server's container
            // rejects null arguments.
            @Override
            public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) { data.put(key, value); }

            @Override
            public <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) {
                return type.getComplexType().isInstance(data.get(key));
            }

            @Override
            public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) {
                return has(key, type) ? type.getComplexType().cast(data.get(key)) : null;
            }
        };
    }

    public boolean isEmpty() { return displayName == null && enchants.isEmpty() && data.isEmpty(); }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.enchants = new HashMap<>(enchants);
        copy.data = new LinkedHashMap<>(data);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta other && Objects.equals(displayName, other.displayName)
                && enchants.equals(other.enchants) && data.equals(other.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, enchants, data); }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        data.forEach((key, value) -> text.append(key).append('=').append(value).append(' '));
        if (displayName != null) text.append("name=").append(displayName).append(' ');
        if (!enchants.isEmpty()) text.append("enchants=").append(enchants);
        return text.toString().trim();
    }
}
