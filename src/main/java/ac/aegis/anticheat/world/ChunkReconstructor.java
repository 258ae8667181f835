/*
 * Builds a ChunkColumn from a chunk packet by decoding each section's 4096 state ids into block
 * states and storing the filled section at its y index; sections whose y falls outside the
 * column's range are dropped by setSection.
 */
package ac.aegis.anticheat.world;

import java.util.List;

public final class ChunkReconstructor {
    public ChunkColumn fromChunkData(ChunkDataPacket packet) {
        ChunkColumn column = new ChunkColumn();
        for (SectionData section : packet.sections()) {
            ChunkColumn.ChunkSection chunkSection = new ChunkColumn.ChunkSection();
            // The loop index unpacks with the same y-z-x layout ChunkSection uses, so i = 561
            // gives x 1, z 3, y 2; stateIds must hold at least 4096 entries.
            for (int i = 0; i < 16 * 16 * 16; i++) {
                int stateId = section.stateIds()[i];
                int x = i & 15;
                int z = (i >> 4) & 15;
                int y = (i >> 8) & 15;
                chunkSection.set(x, y, z, decodeState(stateId, packet.protocolVersion()));
            }
            column.setSection(section.y(), chunkSection);
        }
        return column;
    }

    private BlockState decodeState(int stateId, int protocolVersion) {
        if (stateId == 0) {
            return BlockState.AIR;
        }

        // Only the listed ids get a specific material and every other nonzero id is treated as
        // solid; data is always 0, so decoded ladders use facing 0.
        BlockMaterial material = switch (stateId) {
            case 8, 9 -> BlockMaterial.WATER;
            case 10, 11 -> BlockMaterial.LAVA;
            case 65 -> BlockMaterial.LADDER;
            case 30 -> BlockMaterial.COBWEB;
            case 165 -> BlockMaterial.SLIME;
            default -> BlockMaterial.SOLID;
        };

        return new BlockState(stateId, protocolVersion, false, material, 0);
    }

    /**
     * chunkX and chunkZ are carried but not read by fromChunkData.
     */
    public record ChunkDataPacket(int chunkX, int chunkZ, int protocolVersion, List<SectionData> sections) {}

    public record SectionData(int y, int[] stateIds) {}
}
