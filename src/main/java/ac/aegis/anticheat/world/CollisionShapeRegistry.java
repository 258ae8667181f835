/*
 * Contract for turning a block state at a position into collision boxes, and for whether it can be
 * walked through, per client version.
 */
package ac.aegis.anticheat.world;

import ac.aegis.anticheat.model.AABB;
import ac.aegis.anticheat.version.ClientVersion;

import java.util.List;

public interface CollisionShapeRegistry {
    List<AABB> collisionBoxes(ClientVersion version, int x, int y, int z, BlockState state);

    boolean isPassable(ClientVersion version, BlockState state);
}
