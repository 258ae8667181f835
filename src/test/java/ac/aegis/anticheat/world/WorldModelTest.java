/*
 * Unit tests for the world model: single-axis AABB sweeps, decoding chunk sections into block
 * states, the per-player cache with scheduled and fake blocks, remapping newer blocks for old
 * clients, and vanilla collision shapes, compared as text through box.
 */
package ac.aegis.anticheat.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.aegis.anticheat.model.AABB;
import ac.aegis.anticheat.version.BlockRemapper;
import ac.aegis.anticheat.version.ClientVersion;

import java.util.List;

import org.junit.jupiter.api.Test;

class WorldModelTest {
    private static final BlockState STONE = new BlockState(1, 770, false, BlockMaterial.SOLID, 0);

    private static String box(AABB b) {
        return b.minX + " " + b.minY + " " + b.minZ + " " + b.maxX + " " + b.maxY + " " + b.maxZ;
    }

    @Test
    void aabbClipsOnlyBoxesThatOverlapOnTheOtherAxesAndStartOnTheMovingSide() {
        AABB block = new AABB(1, 0, 0, 2, 1, 1);
        AABB player = new AABB(0.4, 0.5, 0.2, 0.7, 1.5, 0.8);
        // The block spans x 1..2 and the player x 0.4..0.7, so a 0.5 step is cut to the 0.3 gap; a
        // 0.2 step stops short and a step away keeps its length.
        assertEquals(0.3, block.clipX(player, 0.5), 1e-9);
        assertEquals(0.2, block.clipX(player, 0.2));
        assertEquals(-0.5, block.clipX(player, -0.5));
        // Raised by 1.0 the player spans y 1.5..2.5 and misses the block's y 0..1, and moved 0.5
        // it already overlaps the block, so neither clips.
        assertEquals(0.5, block.clipX(player.move(0, 1.0, 0), 0.5));
        assertEquals(0.5, block.clipX(player.move(0.5, 0, 0), 0.5));
        // From x 2.4 a -0.5 step stops at the far face after 0.4; the Y and Z cases clip onto the
        // top and the low-z face the same way.
        assertEquals(-0.4, block.clipX(player.move(2.0, 0, 0), -0.5), 1e-9);
        assertEquals(-0.5, block.clipY(new AABB(1.2, 1.5, 0.2, 1.8, 3.3, 0.8), -1.0), 1e-9);
        assertEquals(0.4, block.clipZ(new AABB(1.2, 0.5, -0.6, 1.8, 1.5, -0.4), 1.0), 1e-9);
        assertTrue(block.intersects(player.move(0.5, 0, 0)));
        assertFalse(block.intersects(player.move(0.3, 0, 0)));
    }

    @Test
    void chunkDataDecodesIdsInYZXOrderIntoItsSections() {
        int[] ids = new int[4096];
        // Index (y << 8) | (z << 4) | x = 801 puts id 9 at x 1, z 2, y 3 of section 4, read at
        // world y 4 * 16 + 3 = 67.
        ids[(3 << 8) | (2 << 4) | 1] = 9;
        ids[1] = 65;
        ids[2] = 30;
        ids[3] = 165;
        ids[4] = 42;
        ids[5] = 8;
        // These ids fill x 1..6 of the section's bottom layer at y 64; the unlisted 42 keeps its
        // id and the packet's 770 as a plain solid.
        ids[6] = 10;
        ChunkColumn column = new ChunkReconstructor().fromChunkData(
                new ChunkReconstructor.ChunkDataPacket(0, 0, 770, List.of(new ChunkReconstructor.SectionData(4, ids))));
        assertEquals(BlockMaterial.WATER, column.getBlock(1, 67, 2).material());
        assertEquals(BlockMaterial.LADDER, column.getBlock(1, 64, 0).material());
        assertEquals(BlockMaterial.COBWEB, column.getBlock(2, 64, 0).material());
        assertEquals(BlockMaterial.SLIME, column.getBlock(3, 64, 0).material());
        assertEquals(new BlockState(42, 770, false, BlockMaterial.SOLID, 0), column.getBlock(4, 64, 0));
        assertEquals(BlockMaterial.WATER, column.getBlock(5, 64, 0).material());
        assertEquals(BlockMaterial.LAVA, column.getBlock(6, 64, 0).material());
        assertSame(BlockState.AIR, column.getBlock(0, 64, 0));
        // y 3 lies in a section never sent, and -1 and 384 are outside the column; all give the
        // shared AIR instance.
        assertSame(BlockState.AIR, column.getBlock(1, 3, 2));
        assertSame(BlockState.AIR, column.getBlock(1, -1, 2));
        assertSame(BlockState.AIR, column.getBlock(1, 384, 2));
    }

    @Test
    void worldCacheAppliesFakeBlocksAndDueChangesOnly() {
        PlayerWorldCache world = new PlayerWorldCache();
        assertSame(BlockState.AIR, world.getBlock(5, 64, 5));
        world.scheduleBlockChange(100, -1, 64, 0, STONE);
        world.scheduleBlockChange(200, 0, 64, -1, STONE);
        // A change applies once the flushed tick reaches its own, so 150 applies only the tick-100
        // change and 200 the other.
        world.flushChanges(150);
        assertSame(STONE, world.getBlock(-1, 64, 0));
        assertSame(BlockState.AIR, world.getBlock(0, 64, -1));
        world.flushChanges(200);
        assertSame(STONE, world.getBlock(0, 64, -1));
        assertSame(BlockState.AIR, world.getBlock(-1, 64, -1));

        BlockState ladder = new BlockState(65, 770, false, BlockMaterial.LADDER, 0);
        world.setFakeBlock(0, 64, -1, ladder);
        assertSame(ladder, world.getBlock(0, 64, -1));
        BlockState equalAir = new BlockState(0, 0, false, BlockMaterial.AIR, 0);
        // A fake block overrides the world even with air material; only the BlockState.AIR
        // instance removes it and shows the stone again.
        world.setFakeBlock(0, 64, -1, equalAir);
        assertSame(equalAir, world.getBlock(0, 64, -1));
        world.setFakeBlock(0, 64, -1, BlockState.AIR);
        assertSame(STONE, world.getBlock(0, 64, -1));
        // Block z -1 lies in chunk z -1, and an empty column there replaces the one holding the
        // scheduled stone.
        world.upsertChunk(0, -1, new ChunkColumn());
        assertSame(BlockState.AIR, world.getBlock(0, 64, -1));
    }

    @Test
    void remapperShowsOldClientsWhatTheyKnow() {
        BlockRemapper remapper = new BlockRemapper();
        BlockState honey = new BlockState(700, 770, true, BlockMaterial.HONEY, 3);
        BlockState bubbles = new BlockState(701, 770, false, BlockMaterial.BUBBLE_COLUMN, 0);
        // For V1_7 honey becomes a plain solid with id 1; V1_8 keeps honey but sees bubble columns
        // as air, which V1_9_TO_1_12 keeps.
        assertEquals(new BlockState(1, 770, false, BlockMaterial.SOLID, 0), remapper.toClientState(ClientVersion.V1_7, honey));
        assertSame(honey, remapper.toClientState(ClientVersion.V1_8, honey));
        assertSame(BlockState.AIR, remapper.toClientState(ClientVersion.V1_8, bubbles));
        assertSame(bubbles, remapper.toClientState(ClientVersion.V1_9_TO_1_12, bubbles));
    }

    @Test
    void collisionShapes() {
        VanillaCollisionShapeRegistry shapes = new VanillaCollisionShapeRegistry();
        ClientVersion v = ClientVersion.V1_20_PLUS;
        for (BlockMaterial passable : List.of(BlockMaterial.AIR, BlockMaterial.WATER, BlockMaterial.LAVA,
                BlockMaterial.BUBBLE_COLUMN, BlockMaterial.COBWEB)) {
            BlockState state = new BlockState(2, 770, false, passable, 0);
            assertTrue(shapes.collisionBoxes(v, 1, 2, 3, state).isEmpty() && shapes.isPassable(v, state));
        }
        assertEquals("1.0 2.0 3.0 2.0 3.0 4.0", box(shapes.collisionBoxes(v, 1, 2, 3, STONE).get(0)));
        assertFalse(shapes.isPassable(v, STONE));
        assertEquals("1.0 2.0 3.0 2.0 2.875 4.0",
                box(shapes.collisionBoxes(v, 1, 2, 3, new BlockState(3, 770, false, BlockMaterial.SOUL_SAND, 0)).get(0)));
        String[] ladders = {"1.0 2.0 3.0 2.0 3.0 3.125", "1.0 2.0 3.875 2.0 3.0 4.0", "1.0 2.0 3.0 1.125 3.0 4.0", "1.875 2.0 3.0 2.0 3.0 4.0"};
        for (int facing = 0; facing < 4; facing++) {
            // Every ladder here has bit 4 set; the low two bits pick the side of the 0.125-thick
            // box: low z, high z, low x, high x.
            BlockState ladder = new BlockState(65, 770, false, BlockMaterial.LADDER, facing | 4);
            assertEquals(ladders[facing], box(shapes.collisionBoxes(v, 1, 2, 3, ladder).get(0)));
        }

        // Trapdoors are 0.1875 thick: data 0 lies on the floor, bit 8 lifts it to the top, 0b1101
        // stands it at the low-x side.
        assertEquals("1.0 2.0 3.0 2.0 2.1875 4.0", box(shapes.trapdoorShape(1, 2, 3, 0).get(0)));
        assertEquals("1.0 2.8125 3.0 2.0 3.0 4.0", box(shapes.trapdoorShape(1, 2, 3, 0b1000).get(0)));
        assertEquals("1.0 2.0 3.0 1.1875 3.0 4.0", box(shapes.trapdoorShape(1, 2, 3, 0b1101).get(0)));

        // The post comes first, then arms to the low-z and high-x edges from the first and fourth
        // flags.
        List<AABB> pane = shapes.paneLike(v, 1, 2, 3, true, false, false, true);
        assertEquals(List.of("1.4375 2.0 3.4375 1.5625 3.0 3.5625", "1.4375 2.0 3.0 1.5625 3.0 3.4375",
                "1.5625 2.0 3.4375 2.0 3.0 3.5625"), pane.stream().map(WorldModelTest::box).toList());
    }
}
