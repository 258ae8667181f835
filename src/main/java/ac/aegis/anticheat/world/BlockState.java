/*
 * Immutable block description; AIR is the shared default returned for unknown chunks, empty
 * sections and state id 0.
 */
package ac.aegis.anticheat.world;

public record BlockState(int stateId, int protocolVersion, boolean waterlogged, BlockMaterial material, int data) {
    public static final BlockState AIR = new BlockState(0, 0, false, BlockMaterial.AIR, 0);
}
