/*
 * Snapshot of one tick passed to checks; distanceError is the squared distance between predicted
 * and actual positions.
 */
package ac.aegis.anticheat.prediction;

import ac.aegis.anticheat.model.Vec3d;
import ac.aegis.anticheat.movement.PlayerSimState;

public record PredictionFrame(
    long tick,
    PlayerSimState predictedState,
    PlayerSimState previousState,
    Vec3d actualPos,
    Vec3d previousActualPos,
    boolean receivedVelocityRecently,
    double distanceError
) {}
