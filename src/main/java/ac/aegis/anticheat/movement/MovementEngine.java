/*
 * Predicts one tick of player movement from a previous state, the client's input and cached world
 * blocks, and returns a new state built from a copy. Each tick runs in a fixed order: apply the
 * input flags, probe the blocks around the body to set the medium flags, update swimming, then
 * either take the simplified riding path or apply jump, acceleration, medium drag and gravity.
 * After that it sweeps the bounding box through the block collision boxes, with an axis order
 * chosen by client version, and finishes with the ground, bubble-column and slime adjustments. The
 * collision-shape registry is the only state shared between calls.
 */
package ac.aegis.anticheat.movement;

import ac.aegis.anticheat.model.AABB;
import ac.aegis.anticheat.model.Vec3d;
import ac.aegis.anticheat.version.ClientVersion;
import ac.aegis.anticheat.world.BlockMaterial;
import ac.aegis.anticheat.world.BlockState;
import ac.aegis.anticheat.world.CollisionShapeRegistry;
import ac.aegis.anticheat.world.PlayerWorldCache;
import ac.aegis.anticheat.world.VanillaCollisionShapeRegistry;

import java.util.ArrayList;
import java.util.List;

public final class MovementEngine {
    /**
     * Per-tick constants; in air, gravity is subtracted before drag multiplies the vertical speed.
     */
    private static final double GRAVITY = 0.08;
    private static final double DRAG_AIR = 0.98;
    private static final double JUMP_BASE = 0.42;
    private static final double WEB_DRAG = 0.25;
    private static final double LADDER_CAP = 0.15;
    private static final double LIQUID_DRAG = 0.8;
    private static final double ELYTRA_GRAVITY = 0.03;
    private static final double WATER_JUMP_IMPULSE = 0.04;
    private static final double LAVA_JUMP_IMPULSE = 0.04;
    private static final double DOLPHINS_GRACE_DRAG = 0.96;
    private static final double SWIM_SPRINT_ACCEL = 0.03;

    /**
     * Supplies per-version collision boxes for each block state; one instance serves every call.
     */
    private final CollisionShapeRegistry shapes = new VanillaCollisionShapeRegistry();

    /**
     * Works on a copy, so the caller's state object is not modified; the medium flags come from
     * the world, while sprint, sneak and item use come straight from this tick's input.
     */
    public PlayerSimState simulateOneTick(PlayerSimState in, MovementInput input, PlayerWorldCache world) {
        PlayerSimState out = copy(in);
        out.sprinting = input.sprint();
        out.sneaking = input.sneak();
        out.usingItemSlowdown = input.useItem();
        // onGround still holds last tick's result here, so gliding can start only if the player
        // left the ground on an earlier tick.
        if (input.toggleGlide() && !out.onGround) {
            out.gliding = true;
        }

        // Must run before updateSwimmingState and the physics steps, because both read the
        // inWater, inLava, onLadder and inCobweb flags that it resets and sets.
        probeEnvironment(out, world);
        updateSwimmingState(out, input);

        // Riding skips jumping, acceleration, medium drag and collision.
        if (out.riding) {
            return simulateRide(out, input);
        }

        // Jumps only from ground outside liquids, where liquid jumps use the smaller impulse
        // instead; jumpBoostAmp 1 gives 0.42 + 0.1 = 0.52.
        if (input.jump() && out.onGround && !out.inWater && !out.inLava) {
            out.vel = out.vel.add(0.0, JUMP_BASE + out.jumpBoostAmp * 0.1, 0.0);
            out.onGround = false;
        }

        // Acceleration is added before drag, so walking in air from rest gives 0.10 * 0.98 = 0.098
        // after applyMediumPhysics.
        double accel = baseMoveSpeed(out);
        Vec3d wishDir = toWorldDir(input.strafe(), input.forward(), out.yaw);
        out.vel = out.vel.add(wishDir.mul(accel));

        out.vel = applyMediumPhysics(out, input);
        AABB bb = out.boundingBox();

        // out.vel at this point is the full post-drag motion, which the sweep clips against
        // blocks.
        MoveResult move = moveColliding(bb, out.vel, out.version.legacyCollisionOrder(), out.version, world);
        // Rebuilds pos the inverse way boundingBox derives the box: x/z at the box centre, y at
        // its bottom.
        out.pos = new Vec3d(
                (move.box.minX + move.box.maxX) * 0.5,
                move.box.minY,
                (move.box.minZ + move.box.maxZ) * 0.5);
        // Ground counts only when the vertical move was clipped while falling; hitting a ceiling
        // while rising leaves onGround false.
        out.onGround = move.hitY && out.vel.y() < 0.0;
        // vertical speed before the collision zeroes it, used for the slime bounce
        double impactY = out.vel.y();
        // Keeps each unclipped axis at full speed and zeroes each clipped one.
        out.vel = move.remaining;

        // Standing in a bubble column adds either a 0.03 downward pull or a 0.09 upward push.
        if (out.onGround && out.inBubbleColumn) {
            out.vel = out.vel.add(0.0, out.bubbleDragDown ? -0.03 : 0.09, 0.0);
        }
        // Reflects the pre-collision fall speed when it is faster than 0.2; an impactY of -0.5
        // becomes a vertical speed of +0.5, and sneaking cancels the bounce.
        if (out.onGround && sampleBlockBelow(out, world).material() == BlockMaterial.SLIME && !out.sneaking && impactY < -0.2) {
            out.vel = new Vec3d(out.vel.x(), -impactY, out.vel.z());
        }
        return out;
    }

    /**
     * Sets horizontal speed by mount type (a boat moving forward gets 0.4; NONE gets 0), damps
     * vertical speed by 0.8, and moves pos directly with no collision.
     */
    private PlayerSimState simulateRide(PlayerSimState out, MovementInput input) {
        double rideSpeed = switch (out.rideType) {
            case BOAT -> 0.4;
            case PIG -> 0.22;
            case STRIDER -> out.inLava ? 0.32 : 0.18;
            default -> 0.0;
        };
        Vec3d dir = toWorldDir(input.strafe(), input.forward(), out.yaw);
        out.vel = new Vec3d(dir.x() * rideSpeed, out.vel.y() * 0.8, dir.z() * rideSpeed);
        out.pos = out.pos.add(out.vel);
        return out;
    }

    /**
     * Versions whose enum ordinal comes before V1_13_TO_1_16 never swim, so this depends on
     * ClientVersion's declaration order; once started, swimming persists in water after sprint is
     * released and ends only on leaving water.
     */
    private void updateSwimmingState(PlayerSimState s, MovementInput input) {
        if (s.version.ordinal() < ClientVersion.V1_13_TO_1_16.ordinal()) {
            s.swimming = false;
            return;
        }
        if (s.inWater && input.sprint() && !s.sneaking && !s.riding) {
            s.swimming = true;
        } else if (!s.inWater) {
            s.swimming = false;
        }
    }

    /**
     * Chooses exactly one medium by priority: glide, cobweb, ladder, air, then liquid, so a
     * gliding player in water gets glide physics. When gliding, lift is cos²(pitch) * 0.06, so
     * pitch 0 nets +0.06 - 0.03 = +0.03 per tick and pitch 90 nets -0.03.
     */
    private Vec3d applyMediumPhysics(PlayerSimState s, MovementInput input) {
        if (s.gliding) {
            double pitch = Math.toRadians(input.pitch());
            double lift = Math.cos(pitch) * Math.cos(pitch) * 0.06;
            return new Vec3d(
                    s.vel.x() * 0.99,
                    (s.vel.y() - ELYTRA_GRAVITY) + lift,
                    s.vel.z() * 0.99);
        }
        if (s.inCobweb) {
            return new Vec3d(s.vel.x() * WEB_DRAG, s.vel.y() * 0.05, s.vel.z() * WEB_DRAG);
        }
        if (s.onLadder) {
            // Applies a small gravity, then clamps to ±0.15; a vertical speed of -0.5 becomes
            // -0.15.
            double y = Math.max(-LADDER_CAP, Math.min(LADDER_CAP, s.vel.y() - 0.016));
            return new Vec3d(s.vel.x() * 0.91, y, s.vel.z() * 0.91);
        }
        if (!s.inWater && !s.inLava) {
            // Gravity comes off before drag: from a vertical speed of 0, the result is -0.08 *
            // 0.98 = -0.0784.
            return new Vec3d(s.vel.x() * DRAG_AIR, (s.vel.y() - GRAVITY) * DRAG_AIR, s.vel.z() * DRAG_AIR);
        }
        return applyLiquidPhysics(s, input);
    }

    /**
     * Lava uses half of water's gravity, and Dolphin's Grace raises horizontal retention in water
     * from 0.8 to 0.96. With swimming, a pitch of -30 gives accelY = 0.5, adding 0.015 only if the
     * player is not already rising; downward accelY always applies.
     */
    private Vec3d applyLiquidPhysics(PlayerSimState s, MovementInput input) {
        double grav, upImpulse, hDrag, vDrag;
        if (s.inLava) {
            grav = 0.0016;
            upImpulse = LAVA_JUMP_IMPULSE;
            hDrag = LIQUID_DRAG;
            vDrag = LIQUID_DRAG;
        } else {
            grav = 0.0032;
            upImpulse = WATER_JUMP_IMPULSE;
            hDrag = s.dolphinsGraceAmp > 0 ? DOLPHINS_GRACE_DRAG : LIQUID_DRAG;
            vDrag = LIQUID_DRAG;
        }
        double vy = s.vel.y() - grav;
        if (input.jump()) vy += upImpulse;
        if (input.descend()) vy -= 0.04;
        if (s.swimming) {
            double pitch = Math.toRadians(input.pitch());
            double accelY = -Math.sin(pitch);
            if (accelY < 0.0 || s.vel.y() <= 0.0) {
                vy += accelY * SWIM_SPRINT_ACCEL;
            }
        }
        return new Vec3d(s.vel.x() * hDrag, vy * vDrag, s.vel.z() * hDrag);
    }

    private void probeEnvironment(PlayerSimState s, PlayerWorldCache world) {
        AABB bb = s.boundingBox();
        // Reaches 0.4 below the feet, so blocks just under the player also set flags. The 1e-7
        // nudges keep a face lying exactly on a block boundary from pulling in the next block:
        // maxX 2.0 floors to 1.
        double probeMinY = bb.minY - 0.4;
        int minX = (int) Math.floor(bb.minX + 1.0e-7);
        int minY = (int) Math.floor(probeMinY + 1.0e-7);
        int minZ = (int) Math.floor(bb.minZ + 1.0e-7);
        int maxX = (int) Math.floor(bb.maxX - 1.0e-7);
        int maxY = (int) Math.floor(bb.maxY - 1.0e-7);
        int maxZ = (int) Math.floor(bb.maxZ - 1.0e-7);

        // Cleared every probe so the flags reflect only the blocks touched this tick.
        s.inWater = false;
        s.inLava = false;
        s.inCobweb = false;
        s.onLadder = false;
        s.inBubbleColumn = false;
        s.waterDepthFactor = 0.0;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockState block = world.getBlock(x, y, z);
                    BlockMaterial mat = block.material();
                    if (mat == BlockMaterial.WATER) {
                        s.inWater = true;
                        // Keeps the largest depth over all matched blocks; with feet at 64.3, a
                        // water block at y 64 gives 65 - 64.3 = 0.7.
                        double waterTop = y + 1.0;
                        double depth = waterTop - bb.minY;
                        if (depth > s.waterDepthFactor) s.waterDepthFactor = depth;
                    } else if (mat == BlockMaterial.LAVA) {
                        s.inLava = true;
                    } else if (mat == BlockMaterial.COBWEB) {
                        s.inCobweb = true;
                    } else if (mat == BlockMaterial.LADDER) {
                        s.onLadder = true;
                    } else if (mat == BlockMaterial.BUBBLE_COLUMN) {
                        s.inBubbleColumn = true;
                    }
                    // Checked apart from the material, so a waterlogged ladder sets both onLadder
                    // and inWater.
                    if (block.waterlogged()) {
                        s.inWater = true;
                        double waterTop = y + 1.0;
                        double depth = waterTop - bb.minY;
                        if (depth > s.waterDepthFactor) s.waterDepthFactor = depth;
                    }
                }
            }
        }
    }

    /**
     * Multipliers apply in order: sprinting with Speed II gives 0.13 * 1.4 = 0.182, and slowness
     * of 7 or more clamps to zero before the water, item, ladder and cobweb reductions.
     */
    private double baseMoveSpeed(PlayerSimState s) {
        double base = s.sprinting ? 0.13 : 0.10;
        // The amplifier is the effect's level, as jumpBoostAmp is: Speed I gives a factor of
        // 1 + 0.2 = 1.2; an amplifier of 0 adds nothing.
        if (s.speedAmp > 0) base *= (1.0 + 0.2 * s.speedAmp);
        if (s.slownessAmp > 0) base *= Math.max(0.0, 1.0 - 0.15 * s.slownessAmp);
        if (s.inWater) base *= 0.4;
        if (s.usingItemSlowdown) base *= 0.2;
        if (s.onLadder) base = Math.min(base, LADDER_CAP);
        if (s.inCobweb) base *= WEB_DRAG;
        return base;
    }

    /**
     * Normalises the input so diagonal movement is no faster, and returns ZERO for no input; at
     * yaw 0, forward input maps to +z, and at yaw 90 it maps to -x.
     */
    private Vec3d toWorldDir(float strafe, float forward, float yaw) {
        double len = Math.sqrt(strafe * strafe + forward * forward);
        if (len < 1.0e-12) return Vec3d.ZERO;
        double s = strafe / len;
        double f = forward / len;
        double rad = Math.toRadians(yaw);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        return new Vec3d(s * cos - f * sin, 0.0, f * cos + s * sin);
    }

    /**
     * Legacy clients clip Y first and newer ones clip Y last, and each axis clips against a box
     * already moved on the earlier axes, so the order decides which obstacle stops a diagonal
     * move. hitY only records that the vertical motion changed.
     */
    private MoveResult moveColliding(AABB bb, Vec3d motion, boolean legacyOrder, ClientVersion version, PlayerWorldCache world) {
        List<AABB> colliders = gatherColliders(bb, motion, version, world);
        double x = motion.x();
        double y = motion.y();
        double z = motion.z();
        boolean hitY = false;

        if (legacyOrder) {
            for (AABB c : colliders) y = c.clipY(bb, y);
            bb = bb.move(0.0, y, 0.0);
            hitY = y != motion.y();
            for (AABB c : colliders) x = c.clipX(bb, x);
            bb = bb.move(x, 0.0, 0.0);
            for (AABB c : colliders) z = c.clipZ(bb, z);
            bb = bb.move(0.0, 0.0, z);
        } else {
            for (AABB c : colliders) x = c.clipX(bb, x);
            bb = bb.move(x, 0.0, 0.0);
            for (AABB c : colliders) z = c.clipZ(bb, z);
            bb = bb.move(0.0, 0.0, z);
            for (AABB c : colliders) y = c.clipY(bb, y);
            bb = bb.move(0.0, y, 0.0);
            hitY = y != motion.y();
        }
        return new MoveResult(bb, new Vec3d(x == motion.x() ? motion.x() : 0.0, y == motion.y() ? motion.y() : 0.0,
                z == motion.z() ? motion.z() : 0.0), hitY);
    }

    /**
     * Covers the box's swept path plus one block of padding on every side; a minX of 0.2 moving
     * -0.5 on x scans from floor(-1.3) = -2.
     */
    private List<AABB> gatherColliders(AABB bb, Vec3d motion, ClientVersion version, PlayerWorldCache world) {
        AABB expanded = new AABB(
                Math.min(bb.minX, bb.minX + motion.x()) - 1.0,
                Math.min(bb.minY, bb.minY + motion.y()) - 1.0,
                Math.min(bb.minZ, bb.minZ + motion.z()) - 1.0,
                Math.max(bb.maxX, bb.maxX + motion.x()) + 1.0,
                Math.max(bb.maxY, bb.maxY + motion.y()) + 1.0,
                Math.max(bb.maxZ, bb.maxZ + motion.z()) + 1.0);

        int minX = (int) Math.floor(expanded.minX);
        int minY = (int) Math.floor(expanded.minY);
        int minZ = (int) Math.floor(expanded.minZ);
        int maxX = (int) Math.floor(expanded.maxX);
        int maxY = (int) Math.floor(expanded.maxY);
        int maxZ = (int) Math.floor(expanded.maxZ);
        List<AABB> out = new ArrayList<>(64);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockState s = world.getBlock(x, y, z);
                    out.addAll(shapes.collisionBoxes(version, x, y, z, s));
                }
            }
        }
        return out;
    }

    /**
     * Samples 0.01 below the feet at the centre column, so feet at y 64.0 read the block at y 63.
     */
    private BlockState sampleBlockBelow(PlayerSimState state, PlayerWorldCache world) {
        int x = (int) Math.floor(state.pos.x());
        int y = (int) Math.floor(state.pos.y() - 0.01);
        int z = (int) Math.floor(state.pos.z());
        return world.getBlock(x, y, z);
    }

    /**
     * Copies fields one by one, so any field added to PlayerSimState must be added here or it
     * resets to its default each tick.
     */
    private static PlayerSimState copy(PlayerSimState in) {
        PlayerSimState s = new PlayerSimState(in.pos, in.version);
        s.vel = in.vel;
        s.yaw = in.yaw;
        s.onGround = in.onGround;
        s.sprinting = in.sprinting;
        s.sneaking = in.sneaking;
        s.inWater = in.inWater;
        s.onLadder = in.onLadder;
        s.gliding = in.gliding;
        s.inCobweb = in.inCobweb;
        s.inBubbleColumn = in.inBubbleColumn;
        s.bubbleDragDown = in.bubbleDragDown;
        s.swimming = in.swimming;
        s.riding = in.riding;
        s.rideType = in.rideType;
        s.inLava = in.inLava;
        s.usingItemSlowdown = in.usingItemSlowdown;
        s.jumpQueued = in.jumpQueued;
        s.serverVelocityTick = in.serverVelocityTick;
        s.externalVelocity = in.externalVelocity;
        s.jumpBoostAmp = in.jumpBoostAmp;
        s.speedAmp = in.speedAmp;
        s.slownessAmp = in.slownessAmp;
        s.dolphinsGraceAmp = in.dolphinsGraceAmp;
        s.stepHeight = in.stepHeight;
        s.waterDepthFactor = in.waterDepthFactor;
        s.liquidTransitionTicks = in.liquidTransitionTicks;
        return s;
    }

    /**
     * box is the final swept box, remaining is the post-collision velocity, and hitY reports a
     * vertical clip.
     */
    private record MoveResult(AABB box, Vec3d remaining, boolean hitY) {}
}
