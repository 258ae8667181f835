/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.event.inventory;

public enum InventoryType { CRAFTING, CHEST }
