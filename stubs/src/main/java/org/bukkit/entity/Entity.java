/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.entity;

import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    private final EntityType type;
    private Location location;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public int getEntityId() {
        return entityId;
    }

    public EntityType getType() {
        return type;
    }

    /** A copy: changing it does not move the entity. */
    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public double getWidth() {
        return type.width();
    }

    public double getHeight() {
        return type.height();
    }
}
