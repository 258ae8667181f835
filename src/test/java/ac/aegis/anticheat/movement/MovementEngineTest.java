package ac.aegis.anticheat.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.aegis.anticheat.model.Vec3d;
import ac.aegis.anticheat.version.ClientVersion;
import ac.aegis.anticheat.world.BlockMaterial;
import ac.aegis.anticheat.world.BlockState;
import ac.aegis.anticheat.world.PlayerWorldCache;

import org.junit.jupiter.api.Test;

class MovementEngineTest {
    private static final double EPS = 1e-9;
    private static final MovementInput IDLE = input(false);

    private final MovementEngine engine = new MovementEngine();
    private final PlayerWorldCache world = new PlayerWorldCache();

    private static MovementInput input(boolean jump) {
        return new MovementInput(0f, 0f, jump, false, false, false, false, false, 0f);
    }

    private void block(int x, int y, int z, BlockMaterial material) {
        world.setFakeBlock(x, y, z, new BlockState(1, 770, false, material, 0));
    }

    private static PlayerSimState state(double x, double y, double z, double vx, double vy, double vz) {
        PlayerSimState s = new PlayerSimState(new Vec3d(x, y, z), ClientVersion.V1_20_PLUS);
        s.vel = new Vec3d(vx, vy, vz);
        return s;
    }

    @Test
    void gravityAndEffectsInAir() {
        PlayerSimState in = state(0.5, 10, 0.5, 0, 0, 0);
        PlayerSimState out = engine.simulateOneTick(in, IDLE, world);
        assertEquals(-0.0784, out.vel.y(), EPS);
        assertEquals(10 - 0.0784, out.pos.y(), EPS);
        assertEquals(10, in.pos.y());

        block(0, 0, 0, BlockMaterial.SOLID);
        PlayerSimState standing = state(0.5, 1, 0.5, 0, 0, 0);
        standing.onGround = true;
        assertEquals((0.42 - 0.08) * 0.98, engine.simulateOneTick(standing, input(true), world).pos.y() - 1, EPS);
        standing.jumpBoostAmp = 1;
        assertEquals((0.52 - 0.08) * 0.98, engine.simulateOneTick(standing, input(true), world).vel.y(), EPS);
        assertEquals(-0.0784, engine.simulateOneTick(in, input(true), world).vel.y(), EPS);

        MovementInput forward = new MovementInput(0f, 1f, false, false, false, false, false, false, 0f);
        double plain = engine.simulateOneTick(in, forward, world).vel.z();
        in.speedAmp = 1;
        assertEquals(1.2 * plain, engine.simulateOneTick(in, forward, world).vel.z(), EPS);
        in.speedAmp = 0;
        in.slownessAmp = 1;
        assertEquals(0.85 * plain, engine.simulateOneTick(in, forward, world).vel.z(), EPS);
    }

    @Test
    void ladderWebAndLiquids() {
        block(0, 5, 0, BlockMaterial.LADDER);
        assertEquals(-0.15, engine.simulateOneTick(state(0.5, 5, 0.5, 0.1, -1, 0), IDLE, world).vel.y(), EPS);
        assertEquals(0.15, engine.simulateOneTick(state(0.5, 5, 0.5, 0.1, 1, 0), IDLE, world).vel.y(), EPS);
        assertEquals(0.091, engine.simulateOneTick(state(0.5, 5, 0.5, 0.1, 0, 0), IDLE, world).vel.x(), EPS);

        block(0, 20, 0, BlockMaterial.COBWEB);
        PlayerSimState web = engine.simulateOneTick(state(0.5, 20, 0.5, 0.4, 1, 0), IDLE, world);
        assertTrue(web.inCobweb);
        assertEquals(new Vec3d(0.1, 0.05, 0), web.vel);

        block(0, 40, 0, BlockMaterial.WATER);
        PlayerSimState water = engine.simulateOneTick(state(0.5, 40.3, 0.5, 0.5, 0, 0), IDLE, world);
        assertTrue(water.inWater);
        assertEquals(0.7, water.waterDepthFactor, EPS);
        assertEquals(new Vec3d(0.4, -0.0032 * 0.8, 0), water.vel);
        assertEquals((0.04 - 0.0032) * 0.8, engine.simulateOneTick(state(0.5, 40.3, 0.5, 0, 0, 0), input(true), world).vel.y(), EPS);

        block(0, 60, 0, BlockMaterial.LAVA);
        PlayerSimState lava = engine.simulateOneTick(state(0.5, 60, 0.5, 0, 0, 0), IDLE, world);
        assertTrue(lava.inLava && lava.isInLiquid());
        assertEquals(-0.0016 * 0.8, lava.vel.y(), EPS);
    }

    @Test
    void legacyClientsResolveYBeforeXAtACorner() {
        block(1, 0, 0, BlockMaterial.SOLID);
        PlayerSimState modern = engine.simulateOneTick(state(0.65, 1.05, 0.5, 0.2, 0, 0), IDLE, world);
        assertTrue(modern.onGround);
        assertEquals(1.0, modern.pos.y(), EPS);
        assertEquals(0.65 + 0.196, modern.pos.x(), EPS);

        PlayerSimState legacyIn = state(0.65, 1.05, 0.5, 0.2, 0, 0);
        legacyIn.version = ClientVersion.V1_8;
        PlayerSimState legacy = engine.simulateOneTick(legacyIn, IDLE, world);
        assertFalse(legacy.onGround);
        assertEquals(1.05 - 0.0784, legacy.pos.y(), EPS);
        assertEquals(0.7, legacy.pos.x(), EPS);
        assertEquals(0.0, legacy.vel.x());
    }

    @Test
    void slimeBouncesFastFallsUnlessSneaking() {
        block(0, 0, 0, BlockMaterial.SLIME);
        PlayerSimState bounced = engine.simulateOneTick(state(0.5, 1.05, 0.5, 0, -0.5, 0), IDLE, world);
        assertTrue(bounced.onGround);
        assertEquals(0.5684, bounced.vel.y(), EPS);

        PlayerSimState sneaking = engine.simulateOneTick(state(0.5, 1.05, 0.5, 0, -0.5, 0),
                new MovementInput(0f, 0f, false, false, true, false, false, false, 0f), world);
        assertEquals(0.0, sneaking.vel.y());
        assertEquals(0.0, engine.simulateOneTick(state(0.5, 1.05, 0.5, 0, -0.1, 0), IDLE, world).vel.y());
    }
}
