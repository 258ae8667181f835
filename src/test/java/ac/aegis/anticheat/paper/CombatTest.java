package ac.aegis.anticheat.paper;

import static ac.aegis.anticheat.paper.PluginHarness.flagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CombatListener, and AdvancedCheckListener on hits. */
class CombatTest {
    @TempDir
    Path dir;
    private PluginHarness h;

    @BeforeEach
    void start() throws Exception {
        h = PluginHarness.steveOnStone(dir);
    }

    @Test
    void reachIsMeasuredFromTheEyeToTheVictimsBody() {
        int near = h.spawn("ZOMBIE", 0.5, 65, 3.5);
        int far = h.spawn("ZOMBIE", 0.5, 65, 4.5);
        assertFalse(h.run("attack Steve " + near).contains(" reach="));
        String out = h.run("attack Steve " + far);
        Matcher m = Pattern.compile("check=Reach sev=([0-9.]+) .* reach=([0-9.]+) max=3.2").matcher(out);
        assertTrue(m.find(), out);
        assertEquals(Math.hypot(4.0, 0.72), Double.parseDouble(m.group(2)), 1e-9);
        assertEquals((Math.hypot(4.0, 0.72) - 3.2) * 8.0, Double.parseDouble(m.group(1)), 1e-9);
        assertTrue(flagged(out, "HitboxExpansion"), out);
    }

    @Test
    void aimFlagsRepeatedRotationsOncePerSixtySampleWindow() {
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= 59; i++) {
            out.append(h.run("move Steve 0.5 65 0.5 " + (i * 7) + " 0"));
        }
        assertFalse(flagged(out.toString(), "Aim"), out::toString);
        String sixtieth = h.run("move Steve 0.5 65 0.5 420 0");
        assertTrue(sixtieth.contains("check=Aim") && sixtieth.contains("duplicateRate=98.33"), sixtieth);
        float yaw = 420;
        for (int i = 61; i <= 120; i++) {
            yaw += i % 2 == 0 ? 7 : 9;
            out.append(h.run("move Steve 0.5 65 0.5 " + yaw + " 0"));
        }
        assertFalse(flagged(out.toString(), "Aim"), out::toString);
    }

    @Test
    void autoClickerFlagsFromTheFourthSwingOverTheLimitExceptAfterDigging() {
        String out = "";
        for (int i = 1; i <= 21; i++) {
            out += h.run("swing Steve");
        }
        assertFalse(out.contains(" cps="), out);
        out = h.run("swing Steve");
        assertTrue(out.contains("check=AutoClicker sev=1.75 ") && out.contains(" cps=22.0 max=18.5 buf=4"), out);

        h.run("join Alex", "dig Alex 0 64 0");
        out = "";
        for (int i = 0; i < 30; i++) {
            out += h.run("swing Alex");
        }
        assertFalse(flagged(out, "AutoClicker"), out);
    }

    @Test
    void multiAuraFlagsFastHitsOnDifferentTargets() throws Exception {
        int a = h.spawn("ZOMBIE", 0.5, 65, 2.5);
        int b = h.spawn("SKELETON", 1.5, 65, 2.5);
        assertFalse(flagged(h.run("attack Steve " + a, "attack Steve " + a), "MultiAura"));
        assertTrue(flagged(h.run("attack Steve " + b), "MultiAura"));
        assertFalse(flagged(h.run("wait 120", "attack Steve " + a), "MultiAura"));
    }
}
