/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's InventoryClickEvent, this one cannot be cancelled.
 */
public class InventoryClickEvent extends Event {
    private final Entity whoClicked;
    private final int rawSlot;

    public InventoryClickEvent(Entity whoClicked, int rawSlot) {
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
    }

    public Entity getWhoClicked() {
        return whoClicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }
}
