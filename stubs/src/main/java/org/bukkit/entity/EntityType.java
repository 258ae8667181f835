/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.entity;

public enum EntityType {
    PLAYER(0.6, 1.8), ZOMBIE(0.6, 1.95), SKELETON(0.6, 1.99), CREEPER(0.6, 1.7), ENDERMAN(0.6, 2.9), SPIDER(1.4, 0.9);

    private final double width;
    private final double height;

    EntityType(double width, double height) {
        this.width = width;
        this.height = height;
    }

    double width() {
        return width;
    }

    double height() {
        return height;
    }
}
