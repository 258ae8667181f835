/*
 * After a recent velocity, flags airborne frames outside liquid whose horizontal movement is
 * almost zero, treating them as cancelled velocity.
 */
package ac.aegis.anticheat.checks;

import ac.aegis.anticheat.model.Vec3d;
import ac.aegis.anticheat.movement.PlayerSimState;
import ac.aegis.anticheat.prediction.PredictionFrame;

public final class VelocityCheck implements Check {
    @Override
    public void handle(PredictionFrame frame, ViolationSink sink) {
        if (!frame.receivedVelocityRecently()) return;
        PlayerSimState predicted = frame.predictedState();
        // Only airborne frames outside of liquid are judged.
        boolean airborne = !predicted.onGround;
        boolean liquid = predicted.isInLiquid() || predicted.liquidTransitionTicks > 0;
        if (!airborne || liquid) return;
        Vec3d delta = frame.actualPos().sub(frame.previousActualPos());
        double horizontal = Math.sqrt(delta.x() * delta.x() + delta.z() * delta.z());
        // Any horizontal step under 0.02 flags at a fixed severity of 1.2 with no buffering, so
        // each such frame reports.
        if (horizontal < 0.02) {
            sink.flag("Velocity", 1.2, "cancelledHorizontalVelocity=" + horizontal);
        }
    }
}
