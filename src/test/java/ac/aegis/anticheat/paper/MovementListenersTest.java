package ac.aegis.anticheat.paper;

import static ac.aegis.anticheat.paper.PluginHarness.flagged;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SimpleMovementListener and AdvancedCheckListener on moves. */
class MovementListenersTest {
    @TempDir
    Path dir;
    private PluginHarness h;

    @BeforeEach
    void start() throws Exception {
        h = PluginHarness.steveOnStone(dir);
    }

    @Test
    void flyFlagsRisingAgainstGravityFromTheThirdAirMoveButNotFalling() {
        String out = h.run("move Steve 0.5 65.42 0.5", "move Steve 0.5 65.75 0.5");
        assertFalse(out.contains(" dy="), out);
        out = h.run("move Steve 0.5 66.2 0.5");
        assertTrue(flagged(out, "Fly") && out.contains(" dy=0.45"), out);
        out = h.run("move Steve 0.5 65.2 0.5", "move Steve 0.5 63.2 0.5");
        assertFalse(flagged(out, "Fly"), out);
    }

    @Test
    void speedFlagsFastAirMovesOnly() {
        String out = h.run("move Steve 1.5 65 0.5", "move Steve 2.5 65 0.5");
        assertFalse(flagged(out, "Speed"), out);
        out = h.run("move Steve 0.5 65.42 0.5", "move Steve 0.5 65.75 0.5", "move Steve 1.5 65.9 0.5");
        assertTrue(out.contains("check=Speed sev=6.0 ") && out.contains("horizontal=1.0 max=0.82"), out);
    }

    @Test
    void noFallFlagsAFastFallEndedByFlightWithoutFallDistance() {
        String out = h.run("move Steve 0.5 66 0.5", "move Steve 0.5 67 0.5", "move Steve 0.5 66 0.5",
                "move Steve 0.5 64 0.5", "move Steve 0.5 62 0.5");
        assertFalse(flagged(out, "NoFall"), out);
        out = h.run("set Steve flying true", "move Steve 0.5 62 0.5");
        assertTrue(out.contains("check=NoFall") && out.contains("fallDistance=5.0 "), out);

        out = h.run("move Steve 0.5 66 0.5", "set Steve flying false", "move Steve 0.5 65.5 0.5", "move Steve 0.5 64 0.5",
                "move Steve 0.5 62 0.5", "move Steve 0.5 60 0.5", "block 0 59 0 WATER", "move Steve 0.5 59.5 0.5");
        assertFalse(flagged(out, "NoFall"), out);
    }

    @Test
    void climbingALadderIsNotFly() {
        String out = "";
        for (int i = 1; i <= 8; i++) {
            out += h.run("block 0 " + (64 + i) + " 0 LADDER", "move Steve 0.5 " + (65 + 0.1176 * i) + " 0.5");
        }
        assertFalse(flagged(out, "Fly"), out);
    }

    @Test
    void stepJesusAndInventoryMove() {
        String out = h.run("move Steve 0.5 66 0.5");
        assertTrue(out.contains("check=Step sev=6.0 "), out);
        assertFalse(flagged(h.run("move Steve 0.5 66.6 0.5"), "Step"));

        h.run("block 1 65 0 WATER", "block 2 65 0 WATER", "move Steve 1.2 66 0.5");
        out = h.run("move Steve 1.5 66.01 0.5");
        assertTrue(out.contains("check=Jesus") && out.contains("liquidWalk"), out);
        h.run("set Steve swimming true");
        assertFalse(flagged(h.run("move Steve 1.8 66.01 0.5"), "Jesus"));

        h.run("set Steve swimming false", "move Steve 10 66 10");
        assertFalse(flagged(h.run("move Steve 10 66 10.5"), "InventoryMove"));
        h.run("set Steve inventory CHEST");
        assertFalse(flagged(h.run("move Steve 10 66 10.6"), "InventoryMove"));
        assertTrue(h.run("move Steve 10 66 10.8").contains("check=InventoryMove"));
    }

    @Test
    void creativeAndBypassPlayersAreNotChecked() {
        h.run("set Steve gamemode CREATIVE");
        assertFalse(flagged(h.run("move Steve 0.5 66 0.5"), "Step"));
        h.run("set Steve gamemode SURVIVAL", "perm Steve aegis.bypass");
        assertFalse(flagged(h.run("move Steve 0.5 67 0.5"), "Step"));
    }
}
