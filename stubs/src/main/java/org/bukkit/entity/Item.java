// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item lying on the ground. */
public interface Item {
    /** The lying stack itself: a change to it changes what is picked up. */
    ItemStack getItemStack();
    void remove();
}
