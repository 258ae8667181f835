/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Blocks that were never set are air. */
public class World {
    private static final double RAY_STEP = 0.01;

    private final Map<Block, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(Block block) {
        return blocks.getOrDefault(block, Material.AIR);
    }

    public void setType(Block block, Material type) {
        blocks.put(block, type);
    }

    /** The world's entities, players included; the server adds and removes them. */
    public List<Entity> getEntities() {
        return entities;
    }

    /** Walks the ray from its start and returns the first solid block within maxDistance, or null. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidMode, boolean ignorePassable) {
        // fluidMode and ignorePassable are ignored, and the ray is sampled every 0.01, unlike
        // Bukkit's exact trace.
        Vector step = direction.clone().normalize();
        for (double travelled = 0.0; travelled <= maxDistance; travelled += RAY_STEP) {
            Block block = start.clone().add(step.getX() * travelled, step.getY() * travelled, step.getZ() * travelled).getBlock();
            if (block.getType().isSolid()) {
                return new RayTraceResult(block);
            }
        }
        return null;
    }
}
