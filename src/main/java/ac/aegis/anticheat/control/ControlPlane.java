/*
 * Per-player endpoint for violations, plus a switch reporting whether checks run.
 */
package ac.aegis.anticheat.control;

import java.util.UUID;

public interface ControlPlane {
    boolean checksEnabled();
    void onViolation(UUID playerId, String checkName, double severity, String details);
}
