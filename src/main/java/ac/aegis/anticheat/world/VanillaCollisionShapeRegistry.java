/*
 * Turns block materials into axis-aligned boxes in world coordinates, with x, y, z as the block's
 * minimum corner. Air, fluids, bubble columns and cobwebs have no boxes and count as passable;
 * ladders get a thin slab picked by facing bits, soul sand is 0.875 tall, and every other material
 * is a full cube. paneLike and trapdoorShape are public helpers that collisionBoxes does not call,
 * and the version argument changes no result.
 */
package ac.aegis.anticheat.world;

import ac.aegis.anticheat.model.AABB;
import ac.aegis.anticheat.version.ClientVersion;

import java.util.ArrayList;
import java.util.List;

public final class VanillaCollisionShapeRegistry implements CollisionShapeRegistry {
    @Override
    public List<AABB> collisionBoxes(ClientVersion version, int x, int y, int z, BlockState state) {
        return switch (state.material()) {
            case AIR, WATER, LAVA, BUBBLE_COLUMN -> List.of();
            // Ladder facing comes from the low two bits of the state's data.
            case LADDER -> List.of(ladderShape(x, y, z, state.data()));
            // Cobwebs have no boxes, so movement through them is not blocked here.
            case COBWEB -> List.of();
            case SLIME, ICE -> List.of(new AABB(x, y, z, x + 1, y + 1, z + 1));
            case SOUL_SAND -> List.of(new AABB(x, y, z, x + 1, y + 0.875, z + 1));
            case HONEY -> List.of(new AABB(x, y, z, x + 1, y + 1, z + 1));
            default -> List.of(new AABB(x, y, z, x + 1, y + 1, z + 1));
        };
    }

    @Override
    public boolean isPassable(ClientVersion version, BlockState state) {
        return switch (state.material()) {
            case AIR, WATER, LAVA, BUBBLE_COLUMN, COBWEB -> true;
            default -> false;
        };
    }

    public List<AABB> paneLike(ClientVersion version, int x, int y, int z, boolean connNorth, boolean connSouth, boolean connWest, boolean connEast) {
        // The central post spans 0.4375 to 0.5625 on both horizontal axes, and each connection
        // adds a full-height arm from the post to that face, e.g. north runs from z to z + 0.4375.
        // With all four connections five boxes are returned, past the initial capacity of 3.
        double min = 0.4375;
        double max = 1.0 - min;

        List<AABB> out = new ArrayList<>(3);
        out.add(new AABB(x + min, y, z + min, x + max, y + 1, z + max));
        if (connNorth) {
            out.add(new AABB(x + min, y, z, x + max, y + 1, z + min));
        }
        if (connSouth) {
            out.add(new AABB(x + min, y, z + max, x + max, y + 1, z + 1));
        }
        if (connWest) {
            out.add(new AABB(x, y, z + min, x + min, y + 1, z + max));
        }
        if (connEast) {
            out.add(new AABB(x + max, y, z + min, x + 1, y + 1, z + max));
        }
        return out;
    }

    public List<AABB> trapdoorShape(int x, int y, int z, int data) {
        // Bits 0-1 hold facing, bit 2 open and bit 3 top half. Closed, the trapdoor is a 0.1875
        // slab at the bottom or at the top (0.8125 to 1); open, it is a 0.1875 wall on the side
        // picked by facing, so data 0b0101 is open with facing 1, a wall along the min-x edge.
        int facing = data & 0b11;
        boolean open = (data & 0b100) != 0;
        boolean top = (data & 0b1000) != 0;

        if (!open) {
            if (top) {
                return List.of(new AABB(x, y + 0.8125, z, x + 1, y + 1, z + 1));
            }
            return List.of(new AABB(x, y, z, x + 1, y + 0.1875, z + 1));
        }

        return switch (facing) {
            case 0 -> List.of(new AABB(x, y, z + 0.8125, x + 1, y + 1, z + 1));
            case 1 -> List.of(new AABB(x, y, z, x + 0.1875, y + 1, z + 1));
            case 2 -> List.of(new AABB(x, y, z, x + 1, y + 1, z + 0.1875));
            default -> List.of(new AABB(x + 0.8125, y, z, x + 1, y + 1, z + 1));
        };
    }

    private AABB ladderShape(int x, int y, int z, int data) {
        // Facing 0 puts the 0.125 slab at the min-z edge, 1 at max-z, 2 at min-x; after masking,
        // only 3 reaches the default, which is max-x.
        int facing = data & 0b11;
        return switch (facing) {
            case 0 -> new AABB(x, y, z, x + 1, y + 1, z + 0.125);
            case 1 -> new AABB(x, y, z + 0.875, x + 1, y + 1, z + 1);
            case 2 -> new AABB(x, y, z, x + 0.125, y + 1, z + 1);
            default -> new AABB(x + 0.875, y, z, x + 1, y + 1, z + 1);
        };
    }
}
