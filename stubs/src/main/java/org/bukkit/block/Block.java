/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A block position in a world; its type is read from the world. */
public record Block(World world, int x, int y, int z) {
    public Material getType() {
        return world.getType(this);
    }

    public void setType(Material type) {
        world.setType(this, type);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
