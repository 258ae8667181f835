/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Bukkit's BlockPlaceEvent, this one cannot be cancelled.
 */
public class BlockPlaceEvent extends PlayerEvent {
    private final Block placed;
    private final Block against;

    public BlockPlaceEvent(Player player, Block placed, Block against) {
        super(player);
        this.placed = placed;
        this.against = against;
    }

    public Block getBlockPlaced() {
        return placed;
    }

    public Block getBlockAgainst() {
        return against;
    }
}
