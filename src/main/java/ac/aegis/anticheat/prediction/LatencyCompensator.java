/*
 * Queues server-sent velocity boosts and state mutations, each stamped with the tick it takes
 * effect, and applies the due ones to a simulation state when flush reaches that tick. Within one
 * flush all due velocities are applied before any due mutation, so a mutation sees velocity
 * already added that tick. Both queues are drained only from the head, so entries are expected in
 * nondecreasing tick order; an entry for a later tick at the head holds back earlier ones queued
 * behind it.
 */
package ac.aegis.anticheat.prediction;

import ac.aegis.anticheat.model.Vec3d;
import ac.aegis.anticheat.movement.PlayerSimState;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class LatencyCompensator {
    private final ConcurrentLinkedQueue<ScheduledVelocity> velocityQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ScheduledState> stateQueue = new ConcurrentLinkedQueue<>();

    public void scheduleVelocity(long applyTick, Vec3d velocity) {
        velocityQueue.add(new ScheduledVelocity(applyTick, velocity));
    }

    public void scheduleState(long applyTick, StateMutation mutation) {
        stateQueue.add(new ScheduledState(applyTick, mutation));
    }

    /**
     * Velocity is added to the current vel, not substituted, so two entries due together stack.
     * serverVelocityTick records the flush tick, not the entry's applyTick: an entry for tick 5
     * flushed at tick 7 sets it to 7.
     */
    public void flush(long tick, PlayerSimState state) {
        for (;;) {
            ScheduledVelocity v = velocityQueue.peek();
            if (v == null || v.applyTick() > tick) {
                break;
            }
            velocityQueue.poll();
            state.vel = state.vel.add(v.velocity());
            state.serverVelocityTick = tick;
        }

        for (;;) {
            ScheduledState s = stateQueue.peek();
            if (s == null || s.applyTick() > tick) {
                break;
            }
            stateQueue.poll();
            s.mutation().apply(state);
        }
    }

    /**
     * Callback run once against the state when its tick is reached, then dropped from the queue.
     */
    public interface StateMutation {
        void apply(PlayerSimState state);
    }

    private record ScheduledVelocity(long applyTick, Vec3d velocity) {}

    private record ScheduledState(long applyTick, StateMutation mutation) {}
}
