/*
 * Schedules three velocities and one state change for various ticks, then flushes at rising ticks
 * to check the order in which they reach PlayerSimState.
 */
package ac.aegis.anticheat.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ac.aegis.anticheat.model.Vec3d;
import ac.aegis.anticheat.movement.PlayerSimState;
import ac.aegis.anticheat.version.ClientVersion;

import org.junit.jupiter.api.Test;

class LatencyCompensatorTest {
    @Test
    void dueVelocitiesStackBeforeMutationsAndAnEntryNotYetDueHoldsBackLaterOnes() {
        LatencyCompensator compensator = new LatencyCompensator();
        PlayerSimState state = new PlayerSimState(Vec3d.ZERO, ClientVersion.V1_20_PLUS);
        compensator.scheduleVelocity(2, new Vec3d(1, 0, 0));
        compensator.scheduleVelocity(3, new Vec3d(0, 1, 0));
        compensator.scheduleVelocity(1, new Vec3d(0, 0, 1));
        compensator.scheduleState(2, s -> s.vel = s.vel.mul(2));

        // The tick-1 velocity waits behind the tick-2 entry queued before it.
        compensator.flush(1, state);
        assertEquals(Vec3d.ZERO, state.vel);
        compensator.flush(2, state);
        // (1, 0, 0) is added before the doubling; the other order would leave (1, 0, 0).
        assertEquals(new Vec3d(2, 0, 0), state.vel);
        assertEquals(2, state.serverVelocityTick);
        compensator.flush(5, state);
        // (2, 0, 0) + (0, 1, 0) + (0, 0, 1) = (2, 1, 1), and serverVelocityTick takes the flush
        // tick.
        assertEquals(new Vec3d(2, 1, 1), state.vel);
        assertEquals(5, state.serverVelocityTick);
    }
}
