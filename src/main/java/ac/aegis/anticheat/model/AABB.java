/*
 * Immutable axis-aligned box that can be shifted, tested for overlap, and used to shorten a
 * movement along one axis so a moving collider stops at this box's face.
 */
package ac.aegis.anticheat.model;

public final class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
    }

    public AABB move(double x, double y, double z) {
        return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public boolean intersects(AABB other) {
        // Strict comparisons mean boxes that only touch at a face do not intersect.
        return maxX > other.minX && minX < other.maxX
                && maxY > other.minY && minY < other.maxY
                && maxZ > other.minZ && minZ < other.maxZ;
    }

    /**
     * Shortens dx so the collider stops at this box. If the boxes do not overlap on y and z, dx is
     * returned unchanged.
     */
    public double clipX(AABB collider, double dx) {
        if (collider.maxY <= minY || collider.minY >= maxY) return dx;
        if (collider.maxZ <= minZ || collider.minZ >= maxZ) return dx;
        // For example, with collider maxX 1.0, this minX 1.3 and dx 0.5, the distance 0.3 is below
        // 0.5, so 0.3 is returned.
        if (dx > 0.0 && collider.maxX <= minX) {
            double distance = minX - collider.maxX;
            if (distance < dx) dx = distance;
        } else if (dx < 0.0 && collider.minX >= maxX) {
            double distance = maxX - collider.minX;
            if (distance > dx) dx = distance;
        }
        return dx;
    }

    /**
     * Same clipping along y, applied only when the boxes overlap on x and z.
     */
    public double clipY(AABB collider, double dy) {
        if (collider.maxX <= minX || collider.minX >= maxX) return dy;
        if (collider.maxZ <= minZ || collider.minZ >= maxZ) return dy;
        if (dy > 0.0 && collider.maxY <= minY) {
            double distance = minY - collider.maxY;
            if (distance < dy) dy = distance;
        } else if (dy < 0.0 && collider.minY >= maxY) {
            double distance = maxY - collider.minY;
            if (distance > dy) dy = distance;
        }
        return dy;
    }

    /**
     * Same clipping along z, applied only when the boxes overlap on x and y.
     */
    public double clipZ(AABB collider, double dz) {
        if (collider.maxX <= minX || collider.minX >= maxX) return dz;
        if (collider.maxY <= minY || collider.minY >= maxY) return dz;
        if (dz > 0.0 && collider.maxZ <= minZ) {
            double distance = minZ - collider.maxZ;
            if (distance < dz) dz = distance;
        } else if (dz < 0.0 && collider.minZ >= maxZ) {
            double distance = maxZ - collider.minZ;
            if (distance > dz) dz = distance;
        }
        return dz;
    }
}
