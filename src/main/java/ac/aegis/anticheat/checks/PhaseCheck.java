/*
 * Flags any frame where the actual position strays too far from the predicted one. Ridden frames
 * are skipped, and the threshold widens in or near liquid. Unlike the buffered checks, it flags on
 * the first offending frame.
 */
package ac.aegis.anticheat.checks;

import ac.aegis.anticheat.movement.PlayerSimState;
import ac.aegis.anticheat.prediction.PredictionFrame;

public final class PhaseCheck implements Check {
    private static final double PHASE_THRESHOLD = 0.55;
    // Wider threshold while in liquid or transitioning into/out of it.
    private static final double LIQUID_THRESHOLD = 1.0;

    @Override
    public void handle(PredictionFrame frame, ViolationSink sink) {
        PlayerSimState predicted = frame.predictedState();
        if (predicted.riding) return;
        // distanceError is square-rooted here, so it is treated as a squared distance.
        double error = Math.sqrt(frame.distanceError());
        double threshold = predicted.isInLiquid() || predicted.liquidTransitionTicks > 0
                ? LIQUID_THRESHOLD : PHASE_THRESHOLD;
        if (error > threshold) {
            sink.flag("Phase", (error - threshold) * 8.0,
                    "positionDesync=" + error + " threshold=" + threshold);
        }
    }
}
