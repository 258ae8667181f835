/*
 * Keeps checks always enabled and prints each violation to standard output instead of acting on
 * it.
 */
package ac.aegis.anticheat.control;

import java.util.UUID;

public final class NoopControlPlane implements ControlPlane {
    @Override
    public boolean checksEnabled() { return true; }

    @Override
    public void onViolation(UUID playerId, String checkName, double severity, String details) {
        System.out.println("flag player=" + playerId + " check=" + checkName + " sev=" + severity + " " + details);
    }
}
