/*
 * Receiver for a check's named finding, severity and free-text details.
 */
package ac.aegis.anticheat.checks;

public interface ViolationSink {
    void flag(String checkName, double severity, String details);
}
