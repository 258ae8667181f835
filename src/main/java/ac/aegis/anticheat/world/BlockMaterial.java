/*
 * Coarse block categories that collision and movement code switch on in place of exact state ids.
 */
package ac.aegis.anticheat.world;

public enum BlockMaterial {
    AIR,
    SOLID,
    WATER,
    LAVA,
    LADDER,
    COBWEB,
    SLIME,
    BUBBLE_COLUMN,
    ICE,
    SOUL_SAND,
    HONEY
}
