/*
 * Immutable set of movement constants: gravity, vertical drag, walk and sprint speed, jump
 * velocity and a reach allowance.
 */
package ac.aegis.anticheat.physics;

public record PhysicsProfile(
    double gravity,
    double dragY,
    double baseMoveSpeed,
    double sprintMoveSpeed,
    double jumpVelocity,
    double reachMargin
) {}
