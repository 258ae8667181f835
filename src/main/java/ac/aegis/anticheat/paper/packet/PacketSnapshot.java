/*
 * Holds one packet's decoded values. A null field means that value was absent from the packet.
 */
package ac.aegis.anticheat.paper.packet;

import org.bukkit.entity.Entity;

public record PacketSnapshot(
    String packetClassName,
    long nowNanos,
    Double x,
    Double y,
    Double z,
    Float yaw,
    Float pitch,
    Boolean onGround,
    Entity targetEntity) {
}
