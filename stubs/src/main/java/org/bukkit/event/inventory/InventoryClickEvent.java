/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class InventoryClickEvent extends Event {
    private final Entity whoClicked;
    private final int slot;

    public InventoryClickEvent(Entity whoClicked, int slot) {
        this.whoClicked = whoClicked;
        this.slot = slot;
    }

    public Entity getWhoClicked() {
        return whoClicked;
    }

    public int getSlot() {
        return slot;
    }
}
