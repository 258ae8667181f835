/*
 * Compares the actual vertical step between the previous and current positions with the predicted
 * vertical velocity, and reports Fly only after repeated excess error has filled a buffer.
 */
package ac.aegis.anticheat.checks;

import ac.aegis.anticheat.movement.PlayerSimState;
import ac.aegis.anticheat.prediction.PredictionFrame;

public final class FlyCheck implements Check {
    private static final double AIR_EPSILON = 0.12;

    private static final double LIQUID_EPSILON = 0.35;
    private static final double SEVERITY_SCALE = 10.0;
    private static final double BUFFER_MAX = 3;
    private static final double BUFFER_DECAY = 0.5;

    private double buffer = 0.0;

    @Override
    public void handle(PredictionFrame frame, ViolationSink sink) {
        PlayerSimState predicted = frame.predictedState();
        // Exempt frames still drain the buffer, so earlier errors fade.
        if (predicted.isFlyExempt()) {
            buffer = Math.max(0.0, buffer - BUFFER_DECAY);
            return;
        }

        double actualDy = frame.actualPos().y() - frame.previousActualPos().y();
        double predictedDy = predicted.vel.y();
        double error = Math.abs(actualDy - predictedDy);
        // Any positive water depth factor selects the looser liquid margin.
        double epsilon = predicted.waterDepthFactor > 0.0 ? LIQUID_EPSILON : AIR_EPSILON;
        if (error > epsilon) {
            // Only the excess over epsilon accrues, capped at 3. For example, an error of 0.62 in
            // air adds 0.5, so six such frames from empty reach the cap and flag.
            buffer = Math.min(BUFFER_MAX, buffer + (error - epsilon));
            if (buffer >= BUFFER_MAX) {
                sink.flag("Fly", (error - epsilon) * SEVERITY_SCALE,
                        "dyError=" + error + " eps=" + epsilon + " buf=" + buffer);
            }
        } else {
            buffer = Math.max(0.0, buffer - BUFFER_DECAY);
        }
    }
}
