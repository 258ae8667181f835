/*
 * Advances the previous simulated state by one tick, keeps a grace counter for moving into or out
 * of liquid, measures how far the prediction lands from the client's reported position, and passes
 * the resulting frame to every check. The engine holds no per-player state, so continuity across
 * ticks comes only from the previous state passed in each call. Checks run in list order against
 * the same frame and sink, and the frame is returned to the caller.
 */
package ac.aegis.anticheat.prediction;

import ac.aegis.anticheat.checks.Check;
import ac.aegis.anticheat.checks.ViolationSink;
import ac.aegis.anticheat.model.Vec3d;
import ac.aegis.anticheat.movement.MovementEngine;
import ac.aegis.anticheat.movement.MovementInput;
import ac.aegis.anticheat.movement.PlayerSimState;
import ac.aegis.anticheat.world.PlayerWorldCache;

import java.util.List;

public final class PredictionEngine {
    private final MovementEngine movementEngine = new MovementEngine();
    private final List<Check> checks;

    /**
     * Ticks the liquid transition counter is reset to whenever liquid status changes.
     */
    private static final int LIQUID_TRANSITION_GRACE = 10;

    public PredictionEngine(List<Check> checks) {
        this.checks = checks;
    }

    public PredictionFrame handleTick(
        long tick,
        PlayerSimState previousState,
        MovementInput input,
        Vec3d previousActualPosition,
        Vec3d actualPosition,
        PlayerWorldCache world,
        boolean receivedVelocityRecently,
        ViolationSink sink
    ) {
        // Water, lava and swimming all count as being in liquid.
        boolean wasInLiquid = previousState.inWater || previousState.inLava || previousState.swimming;
        PlayerSimState predicted = movementEngine.simulateOneTick(previousState, input, world);
        boolean nowInLiquid = predicted.inWater || predicted.inLava || predicted.swimming;
        // A change either way restarts the counter at 10; otherwise it counts down and stops at 0,
        // so it reaches 0 ten ticks after the last transition.
        if (wasInLiquid != nowInLiquid) {
            predicted.liquidTransitionTicks = LIQUID_TRANSITION_GRACE;
        } else if (predicted.liquidTransitionTicks > 0) {
            predicted.liquidTransitionTicks--;
        }
        // This is the squared distance: being off by 0.3 on x and 0.4 on y gives 0.09 + 0.16 =
        // 0.25, not 0.5, so thresholds compared against it must be squared.
        double err = predicted.pos.sub(actualPosition).lengthSquared();

        PredictionFrame frame = new PredictionFrame(
            tick,
            predicted,
            previousState,
            actualPosition,
            previousActualPosition,
            receivedVelocityRecently,
            err
        );

        for (Check check : checks) {
            check.handle(frame, sink);
        }

        return frame;
    }
}
