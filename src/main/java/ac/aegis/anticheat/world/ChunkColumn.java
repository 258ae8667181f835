/*
 * Stores a column as 24 lazily created 16x16x16 sections indexed by y >> 4, so it covers y 0 to
 * 383 and reads air outside that range or in absent sections. Section slots are published through
 * an atomic array, while blocks inside a section live in a plain array.
 */
package ac.aegis.anticheat.world;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ChunkColumn {
    private static final int SECTION_COUNT = 24;
    private final AtomicReferenceArray<ChunkSection> sections = new AtomicReferenceArray<>(SECTION_COUNT);

    public BlockState getBlock(int x, int y, int z) {
        // The shift floors toward negative infinity, so y = -1 gives section -1 and reads as air.
        int sectionY = y >> 4;
        if (sectionY < 0 || sectionY >= SECTION_COUNT) {
            return BlockState.AIR;
        }

        ChunkSection section = sections.get(sectionY);
        if (section == null) {
            return BlockState.AIR;
        }

        // World coordinates are masked to in-section offsets, so x = -3 becomes 13.
        return section.get(x & 15, y & 15, z & 15);
    }

    public void setSection(int sectionIndex, ChunkSection section) {
        if (sectionIndex < 0 || sectionIndex >= SECTION_COUNT) {
            // Out-of-range indices are ignored without error.
            return;
        }
        sections.set(sectionIndex, section);
    }

    public void setBlock(int x, int y, int z, BlockState state) {
        int sectionY = y >> 4;
        if (sectionY < 0 || sectionY >= SECTION_COUNT) {
            return;
        }

        ChunkSection section = sections.get(sectionY);
        // Writing into an absent section first allocates a full section of air, 4096 entries, for
        // that one block.
        if (section == null) {
            section = new ChunkSection();
            sections.set(sectionY, section);
        }
        section.set(x & 15, y & 15, z & 15, state);
    }

    public static final class ChunkSection {
        private final BlockState[] blocks = new BlockState[16 * 16 * 16];

        public ChunkSection() {
            for (int i = 0; i < blocks.length; i++) {
                blocks[i] = BlockState.AIR;
            }
        }

        public BlockState get(int x, int y, int z) {
            // Index packs y into the high 4 bits, z into the middle and x into the low 4, so (x 1,
            // y 2, z 3) is 512 + 48 + 1 = 561; arguments outside 0..15 collide or overrun the
            // array.
            return blocks[(y << 8) | (z << 4) | x];
        }

        public void set(int x, int y, int z, BlockState state) {
            blocks[(y << 8) | (z << 4) | x] = state;
        }
    }
}
