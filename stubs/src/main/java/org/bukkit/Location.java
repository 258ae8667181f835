/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private final World world;
    private double x;
    private double y;
    private double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    /** Moves this location and returns it. */
    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Block getBlock() {
        return world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    /**
     * Ignores the worlds, unlike Bukkit's Location, which throws when they differ.
     */
    public double distance(Location other) {
        return toVector().distance(other.toVector());
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Prints only the coordinates to three places; Bukkit's Location also names world, yaw and
     * pitch.
     */
    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%.3f %.3f %.3f", x, y, z);
    }
}
