/*
 * Holds two physics profiles that match in every field except reach margin, 0.08 for legacy
 * against 0.03 for modern.
 */
package ac.aegis.anticheat.physics;

import org.bukkit.entity.Player;

public final class VersionedPhysics {
    private VersionedPhysics() {}

    private static final PhysicsProfile LEGACY = new PhysicsProfile(
        0.08, 0.98, 0.10, 0.13, 0.42, 0.08
    );

    private static final PhysicsProfile MODERN = new PhysicsProfile(
        0.08, 0.98, 0.10, 0.13, 0.42, 0.03
    );

    /**
     * Returns the modern profile for every player; the legacy profile is only reachable through
     * legacy().
     */
    public static PhysicsProfile forPlayer(Player player) {
        return MODERN;
    }

    public static PhysicsProfile legacy() {
        return LEGACY;
    }
}
