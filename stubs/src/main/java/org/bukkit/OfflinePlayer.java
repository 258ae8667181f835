/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit;

public interface OfflinePlayer {
    /** The last name the server knew for this player, or null. */
    String getName();
}
