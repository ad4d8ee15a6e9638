// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory {
    /** The inventory's own stacks, null for an empty slot: changing one changes the inventory. */
    ItemStack[] getContents();
    /** The held slot's stack, or an air stack when it is empty. */
    ItemStack getItemInMainHand();
    /** Empties every slot whose stack equals this one. */
    void remove(ItemStack item);
    /** Stores copies, first into partial stacks equal but for amount; returns what did not fit. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    /** Takes each stack's amount from the similar stacks, first slot first; returns what was not found. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
}
