/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;

/**
 * Unlike Bukkit's PlayerInteractEvent, this one cannot be cancelled.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;

    public PlayerInteractEvent(Player player, Action action) {
        super(player);
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
