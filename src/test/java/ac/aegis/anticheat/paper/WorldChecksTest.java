/*
 * Places, breaks and inventory clicks through the harness to see when AirPlace, BlockReach,
 * GhostHand and AutoTotem fire; each test starts with Steve at 0.5 65 0.5 on the one stone block
 * at 0 64 0.
 */
package ac.aegis.anticheat.paper;

import static ac.aegis.anticheat.paper.PluginHarness.flagged;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AdvancedCheckListener on placing, breaking and inventory clicks. */
class WorldChecksTest {
    @TempDir
    Path dir;
    private PluginHarness h;

    @BeforeEach
    void start() throws Exception {
        h = PluginHarness.steveOnStone(dir);
    }

    @Test
    void airPlaceAndBlockReach() {
        // 0 64 1 is air, so placing against it is AirPlace, though the spot is near enough not to
        // be BlockReach.
        String out = h.run("place Steve 0 65 1 STONE 0 64 1");
        assertTrue(flagged(out, "AirPlace") && !flagged(out, "BlockReach"), out);
        h.run("block 0 64 2 STONE");
        assertFalse(flagged(h.run("place Steve 0 65 2 STONE 0 64 2"), "AirPlace"));
        h.run("set Steve flying true");
        // A flying player may place against air.
        assertFalse(flagged(h.run("place Steve 0 65 3 STONE 0 64 3"), "AirPlace"));

        // Placing on 0 65 6 passes, but on 0 65 7, one block further along z, flags BlockReach.
        h.run("block 0 65 6 STONE");
        assertFalse(flagged(h.run("place Steve 0 66 6 STONE 0 65 6"), "BlockReach"));
        h.run("block 0 65 7 STONE");
        assertTrue(flagged(h.run("place Steve 0 66 7 STONE 0 65 7"), "BlockReach"));
    }

    @Test
    void ghostHandFlagsTheThirdBreakThroughAnotherBlock() {
        h.run("block 0 66 2 STONE", "block 0 66 5 STONE");
        // Each break at 0 66 5 looks past the stone at 0 66 2; the first two pass and the third
        // flags, naming the block in the way.
        String out = h.run("break Steve 0 66 5", "break Steve 0 66 5");
        assertFalse(flagged(out, "GhostHand"), out);
        out = h.run("break Steve 0 66 5");
        assertTrue(out.contains("check=GhostHand") && out.contains("clipped=STONE"), out);

        out = h.run("break Steve 0 66 2", "block 0 66 3 STONE", "break Steve 0 66 4", "break Steve 0 66 4", "break Steve 0 66 4");
        assertFalse(flagged(out, "GhostHand"), out);
    }

    @Test
    void autoTotemFlagsQuickOffhandSwapsOnly() {
        // Slot 45 is the offhand in the player's own inventory; a second click on it soon after
        // flags, but not after wait 130 or with a chest open.
        assertFalse(flagged(h.run("click Steve 45", "click Steve 44"), "AutoTotem"));
        assertTrue(flagged(h.run("click Steve 45"), "AutoTotem"));
        assertFalse(flagged(h.run("wait 130", "click Steve 45"), "AutoTotem"));
        assertFalse(flagged(h.run("set Steve inventory CHEST", "click Steve 45", "click Steve 45"), "AutoTotem"));
    }
}
