/*
 * Flags a Timer violation when the tick numbers of consecutive frames are more than two apart.
 */
package ac.aegis.anticheat.checks;

import ac.aegis.anticheat.prediction.PredictionFrame;

public final class TimerCheck implements Check {
    private long previousTick = -1L;

    @Override
    public void handle(PredictionFrame frame, ViolationSink sink) {
        // The value -1 marks that no frame has been seen yet, so the first frame never flags.
        if (previousTick != -1L && frame.tick() - previousTick > 2L) {
            sink.flag("Timer", 0.5, "tickGap=" + (frame.tick() - previousTick));
        }
        previousTick = frame.tick();
    }
}
