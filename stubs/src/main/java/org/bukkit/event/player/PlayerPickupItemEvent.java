// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

/** Unless cancelled, what is left of the item's stack goes into the inventory. */
public class PlayerPickupItemEvent extends PlayerEvent {
    private final Item item;
    private boolean cancelled;

    public PlayerPickupItemEvent(Player player, Item item) {
        super(player);
        this.item = item;
    }

    public Item getItem() { return item; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
