/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Bukkit's BlockBreakEvent, this one cannot be cancelled.
 */
public class BlockBreakEvent extends PlayerEvent {
    private final Block block;

    public BlockBreakEvent(Player player, Block block) {
        super(player);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
