/*
 * Measures the horizontal distance between the actual position and the predicted state's position.
 * It picks a tolerance from the liquid state and flags Speed once the accumulated excess fills a
 * buffer of 4.
 */
package ac.aegis.anticheat.checks;

import ac.aegis.anticheat.model.Vec3d;
import ac.aegis.anticheat.movement.PlayerSimState;
import ac.aegis.anticheat.prediction.PredictionFrame;

public final class SpeedCheck implements Check {
    private static final double AIR_TOLERANCE = 0.065;

    private static final double LIQUID_TOLERANCE = 0.20;

    // Used while the player is transitioning into or out of liquid.
    private static final double TRANSITION_TOLERANCE = 0.30;
    private static final double BUFFER_MAX = 4.0;
    private static final double BUFFER_DECAY = 0.5;

    private double buffer = 0.0;

    @Override
    public void handle(PredictionFrame frame, ViolationSink sink) {
        PlayerSimState predicted = frame.predictedState();
        Vec3d previous = predicted.pos;
        Vec3d actual = frame.actualPos();
        // Only x and z count, so vertical movement never affects this error.
        double error = Math.sqrt((actual.x() - previous.x()) * (actual.x() - previous.x())
                + (actual.z() - previous.z()) * (actual.z() - previous.z()));
        // Transition ticks take priority over being in liquid, so a player still moving into or
        // out of water gets 0.30.
        double tolerance = predicted.liquidTransitionTicks > 0 ? TRANSITION_TOLERANCE
                : predicted.isInLiquid() ? LIQUID_TOLERANCE : AIR_TOLERANCE;
        if (error > tolerance) {
            buffer = Math.min(BUFFER_MAX, buffer + (error - tolerance));
            if (buffer >= BUFFER_MAX) {
                // Severity scales this frame's excess by 20. For example, an error of 0.165 in air
                // gives 0.1 × 20 = 2.0.
                sink.flag("Speed", (error - tolerance) * 20.0,
                        "horizontalError=" + error + " tolerance=" + tolerance + " buf=" + buffer);
            }
        } else {
            buffer = Math.max(0.0, buffer - BUFFER_DECAY);
        }
    }
}
