// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

/** An arrow picked up from the ground; it also reaches PlayerPickupItemEvent handlers. */
public class PlayerPickupArrowEvent extends PlayerPickupItemEvent {
    public PlayerPickupArrowEvent(Player player, Item item) { super(player, item); }
}
