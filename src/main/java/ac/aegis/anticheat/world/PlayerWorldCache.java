/*
 * Keeps one player's view of the world: chunk columns keyed by chunk coordinates, fake block
 * overrides that win on reads, and block changes held until a nanosecond deadline. Reads check
 * fake blocks first, then the chunk, and return air for an unknown chunk. Queued changes take
 * effect only when flushChanges runs; they write into chunks and leave fake blocks alone, so an
 * override keeps hiding a later real change at the same position.
 */
package ac.aegis.anticheat.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PlayerWorldCache {
    private final Map<Long, ChunkColumn> chunks = new ConcurrentHashMap<>();
    private final Map<Long, BlockState> fakeBlocks = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<ScheduledBlockChange> delayedChanges = new ConcurrentLinkedQueue<>();

    public BlockState getBlock(int x, int y, int z) {
        BlockState fake = fakeBlocks.get(blockKey(x, y, z));
        if (fake != null) {
            return fake;
        }

        // The shift floors, so x = -1 lands in chunk -1.
        ChunkColumn column = chunks.get(chunkKey(x >> 4, z >> 4));
        if (column == null) {
            return BlockState.AIR;
        }
        return column.getBlock(x, y, z);
    }

    public void upsertChunk(int chunkX, int chunkZ, ChunkColumn column) {
        chunks.put(chunkKey(chunkX, chunkZ), column);
    }

    public void scheduleBlockChange(long applyAtNanos, int x, int y, int z, BlockState state) {
        delayedChanges.add(new ScheduledBlockChange(applyAtNanos, x, y, z, state));
    }

    public void setFakeBlock(int x, int y, int z, BlockState state) {
        long key = blockKey(x, y, z);
        // Passing the shared AIR instance clears the override; any other state, including a
        // separately built air state, is stored.
        if (state == BlockState.AIR) {
            fakeBlocks.remove(key);
        } else {
            fakeBlocks.put(key, state);
        }
    }

    public void flushChanges(long nowNanos) {
        for (;;) {
            ScheduledBlockChange change = delayedChanges.peek();
            // Stops at the first change not yet due, so the queue relies on deadlines being added
            // in nondecreasing order.
            if (change == null || change.applyAtNanos() > nowNanos) {
                return;
            }

            delayedChanges.poll();
            // A change in an unknown chunk creates an empty column, after which that chunk reads
            // air except for this block until upsertChunk replaces the column.
            ChunkColumn column = chunks.computeIfAbsent(chunkKey(change.x() >> 4, change.z() >> 4), k -> new ChunkColumn());
            column.setBlock(change.x(), change.y(), change.z(), change.state());
        }
    }

    private static long chunkKey(int x, int z) {
        // x fills the upper 32 bits and z the lower 32; masking z keeps its sign bits from
        // flipping x's, so (0, -1) gives 0x00000000FFFFFFFF.
        return (((long) x) << 32) ^ (z & 0xffffffffL);
    }

    // Packs x (26 bits), z (26 bits) and y (12 bits) into one long.
    private static long blockKey(int x, int y, int z) {
        // Masking makes x and z wrap every 2^26 blocks and y every 4096, so y = -1 is stored as
        // 0xfff.
        long lx = ((long) x & 0x3ffffffL) << 38;
        long lz = ((long) z & 0x3ffffffL) << 12;
        long ly = ((long) y & 0xfffL);
        return lx | lz | ly;
    }

    private record ScheduledBlockChange(long applyAtNanos, int x, int y, int z, BlockState state) {}
}
