// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit.entity;

import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity {
    String getName();
    PlayerInventory getInventory();
}
