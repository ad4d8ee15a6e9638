// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;

/** A click on a slot with a stack on the cursor; a negative slot lies outside the window. */
public class InventoryClickEvent {
    private final HumanEntity whoClicked;
    private final int slot;
    private final ItemStack currentItem;
    private ItemStack cursor;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity whoClicked, int slot, ItemStack currentItem, ItemStack cursor) {
        this.whoClicked = whoClicked;
        this.slot = slot;
        this.currentItem = currentItem;
        this.cursor = cursor;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }
    public int getSlot() { return slot; }
    public ItemStack getCurrentItem() { return currentItem; }
    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack stack) { cursor = stack; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
