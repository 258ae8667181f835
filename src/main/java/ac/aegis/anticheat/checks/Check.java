/*
 * Contract for one per-frame test that reports findings to a sink.
 */
package ac.aegis.anticheat.checks;

import ac.aegis.anticheat.prediction.PredictionFrame;

public interface Check {
    void handle(PredictionFrame frame, ViolationSink sink);
}
