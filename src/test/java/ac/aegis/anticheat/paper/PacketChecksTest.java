/*
 * Drives the packet checks end to end by typing lines into the server through PluginHarness and
 * searching what it prints. Each test starts from steveOnStone, so Steve stands on stone at 0.5 65
 * 0.5 under LENIENT and flags pile up without punishment; a flag shows in the output as "
 * check=Name ".
 */
package ac.aegis.anticheat.paper;

import static ac.aegis.anticheat.paper.PluginHarness.flagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PacketCheckEngine, fed by the handler that the plugin injects into each player's channel. */
class PacketChecksTest {
    @TempDir
    Path dir;
    private PluginHarness h;

    @BeforeEach
    void start() throws Exception {
        h = PluginHarness.steveOnStone(dir);
    }

    @Test
    void movePacketsKeepTheStateAndFlagNaNAndBursts() {
        // steveOnStone's last move already put Steve on stone, so the packet state starts with 65
        // as its ground height.
        assertEquals(65.0, h.plugin().packetState(h.server.player("Steve").getUniqueId()).lastGroundLocation.getY());
        // A NaN x is expected to pass, while a NaN z just after it raises BadPackets.
        String out = h.run("move Steve NaN 65 0.5");
        assertFalse(flagged(out, "BadPackets"), out);
        assertTrue(flagged(h.run("move Steve 0.5 65 NaN"), "BadPackets"));

        out = "";
        // Eleven moves spaced by wait 60 and then ten back-to-back ones stay clean; the eleventh
        // move with no wait is the first to flag Timer.
        for (int i = 0; i < 11; i++) {
            out += h.run("wait 60", "move Steve 0.5 65 0.5");
        }
        for (int i = 0; i < 10; i++) {
            out += h.run("move Steve 0.5 65 0.5");
        }
        assertFalse(flagged(out, "Timer"), out);
        assertTrue(flagged(h.run("move Steve 0.5 65 0.5"), "Timer"));
    }

    @Test
    void interactAtAFarEntityFlagsReach() {
        int near = h.spawn("ZOMBIE", 0.5, 65, 3.5);
        int far = h.spawn("ENDERMAN", 0.5, 65, 4.5);
        // The zombie is 3 blocks ahead on z and the enderman 4.5 - 0.5 = 4, printed as
        // packetReach=4.00.
        assertFalse(h.run("attack Steve " + near).contains("packetReach="));
        String out = h.run("attack Steve " + far);
        assertTrue(out.contains("packetReach=4.00"), out);
    }

    @Test
    void swingsAndPlacesReachTheEngine() {
        String out = "";
        for (int i = 0; i < 20; i++) {
            out += h.run("swing Steve");
        }
        // Twenty swings with no wait between them are reported as packetCps=20.0 with buf=4.
        assertTrue(out.contains("packetCps=20.0 buf=4"), out);

        // Move lines take yaw and pitch after the coordinates, so Steve sprints forward on z at
        // pitch 80 before placing five stones in a row against 0 64 1.
        h.run("set Steve sprinting true", "move Steve 0.5 65 0.8 0 80", "move Steve 0.5 65 1.1 0 80");
        out = "";
        for (int i = 0; i < 5; i++) {
            out += h.run("place Steve 0 64 " + (i + 2) + " STONE 0 64 1");
        }
        assertTrue(out.contains("check=Scaffold") && out.contains("pitch=80.0"), out);
    }

    @Test
    void killAuraFlagsRepeatedTurnsButNotMovesWithoutATurn() {
        String out = "";
        for (int i = 0; i < 80; i++) {
            out += h.run("move Steve 0.5 65 0.5");
        }
        assertFalse(flagged(out, "KillAura"), out);
        // out still holds the first loop's output; each of these 80 moves turns the yaw one degree
        // further, and 98.75 is 79 of 80 as a percent.
        for (int i = 1; i <= 80; i++) {
            out += h.run("move Steve 0.5 65 0.5 " + i + " 0");
        }
        assertTrue(out.contains("check=KillAura") && out.contains("duplicateRotationRate=98.75"), out);
    }

    @Test
    void nothingIsCheckedWhileChecksAreDisabled() {
        // With checks disabled, even 15 NaN moves print no check line at all.
        h.run("aegis disable");
        String out = "";
        for (int i = 0; i < 15; i++) {
            out += h.run("move Steve 0.5 65 NaN");
        }
        assertFalse(out.contains("check="), out);
    }
}
