/*
 * Holds the mutable per-player state that each simulated tick reads and writes. MovementEngine
 * copies it field by field rather than mutating it in place, and the client version fixes the body
 * size.
 */
package ac.aegis.anticheat.movement;

import ac.aegis.anticheat.model.AABB;
import ac.aegis.anticheat.model.Vec3d;
import ac.aegis.anticheat.version.ClientVersion;

public final class PlayerSimState {
    public Vec3d pos;
    public Vec3d vel;
    public float yaw;
    public boolean onGround;
    public boolean sprinting;
    public boolean sneaking;
    public boolean inWater;
    public boolean onLadder;
    public boolean gliding;
    public boolean inCobweb;
    public boolean inBubbleColumn;
    public boolean bubbleDragDown;
    public boolean swimming;
    public boolean riding;
    public RideType rideType;
    public boolean inLava;
    public boolean usingItemSlowdown;
    public boolean jumpQueued;
    public long serverVelocityTick;
    public Vec3d externalVelocity;
    public int jumpBoostAmp;
    public int speedAmp;
    public int slownessAmp;
    public int dolphinsGraceAmp;
    /**
     * Starts at 0.6 on construction; copies carry over the current value.
     */
    public float stepHeight = 0.6f;
    public ClientVersion version;
    public double waterDepthFactor;
    public int liquidTransitionTicks;

    public enum RideType { NONE, BOAT, PIG, STRIDER }

    public PlayerSimState(Vec3d pos, ClientVersion version) {
        this.pos = pos;
        this.vel = Vec3d.ZERO;
        this.version = version;
    }

    /**
     * Centres the box on pos in x/z with the feet at pos.y; a width of 0.6 gives ±0.3.
     */
    public AABB boundingBox() {
        double hw = version.playerWidth() / 2.0;
        return new AABB(pos.x() - hw, pos.y(), pos.z() - hw, pos.x() + hw, pos.y() + version.playerHeight(), pos.z() + hw);
    }

    public boolean isInLiquid() {
        return inWater || inLava || swimming;
    }

    /**
     * True if any liquid, climbing, gliding, riding or ground state holds, or if liquid transition
     * ticks remain.
     */
    public boolean isFlyExempt() {
        return inWater || inLava || swimming || onLadder || gliding || riding || onGround
                || liquidTransitionTicks > 0;
    }
}
