/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.util;

import org.bukkit.block.Block;

public class RayTraceResult {
    private final Block hitBlock;

    public RayTraceResult(Block hitBlock) {
        this.hitBlock = hitBlock;
    }

    public Block getHitBlock() {
        return hitBlock;
    }
}
