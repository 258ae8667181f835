/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit;

public enum Material {
    AIR, STONE, WATER, LAVA, BUBBLE_COLUMN, KELP, KELP_PLANT, SEAGRASS, TALL_SEAGRASS,
    COBWEB, LADDER, VINE, SCAFFOLDING;

    /** Stone is the one solid block here: air, liquids, water plants, cobweb, ladder, vine and scaffolding are not. */
    public boolean isSolid() {
        return this == STONE;
    }
}
