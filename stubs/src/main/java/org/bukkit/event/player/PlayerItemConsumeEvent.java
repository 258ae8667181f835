/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's, this event cannot be cancelled.
 */
public class PlayerItemConsumeEvent extends PlayerEvent {
    public PlayerItemConsumeEvent(Player player) {
        super(player);
    }
}
