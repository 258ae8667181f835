/*
 * Per-tick client controls; pitch is in degrees.
 */
package ac.aegis.anticheat.movement;

public record MovementInput(float strafe, float forward, boolean jump, boolean sprint, boolean sneak, boolean useItem,
        boolean toggleGlide, boolean descend, float pitch) {}
