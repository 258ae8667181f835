/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, WATER, LAVA, BUBBLE_COLUMN, KELP, KELP_PLANT, SEAGRASS, TALL_SEAGRASS,
    COBWEB, LADDER, VINE, SCAFFOLDING;

    /** False for air, liquids, water plants, cobweb, ladder, vine and scaffolding. */
    public boolean isSolid() {
        return ordinal() > AIR.ordinal() && ordinal() < WATER.ordinal();
    }
}
