package ac.aegis.anticheat.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir
    Path dir;

    @Test
    void aegisSubcommands() throws Exception {
        PluginHarness h = new PluginHarness(dir, PluginHarness.LENIENT);
        h.run("join Steve");
        assertEquals("[to console] enabled=true, maxFlagsBeforeBan=100000, action=ban, webhook=false\n", h.run("aegis status"));

        assertTrue(h.run("aegis disable").contains("Aegis checks disabled."));
        h.plugin().onViolation(h.server.player("Steve").getUniqueId(), "Fly", 5, "test");
        assertEquals(0.0, h.points("Steve"));
        assertTrue(h.run("aegis enable").contains("Aegis checks enabled."));
        h.plugin().onViolation(h.server.player("Steve").getUniqueId(), "Fly", 5, "test");
        assertEquals("[to console] Flag points for Steve: 2.5\n", h.run("aegis flags Steve"));
        assertTrue(h.run("aegis flags Nobody").contains("Player not found."));
        assertTrue(h.run("aegis flags").contains("Usage: /aegis flags <player>"));

        Files.writeString(dir.resolve("Aegis/config.yml"), "punish:\n  action: kick\n");
        assertTrue(h.run("aegis reload").contains("Aegis config reloaded."));
        assertTrue(h.run("aegis status").contains("maxFlagsBeforeBan=10, action=kick"));

        String checks = h.run("aegis checks");
        assertTrue(checks.contains("Movement: Fly, Jesus") && checks.contains("Packet module enabled=true"), checks);
        String help = h.run("aegis whatever");
        assertTrue(help.contains("=== Aegis AntiCheat ===") && help.contains("/aegis flags <player>"), help);
        assertEquals(help, h.run("aegis"));
    }

    @Test
    void aegisNeedsAdminForCommandsAndCompletions() throws Exception {
        PluginHarness h = new PluginHarness(dir, null);
        h.run("join Steve", "join Sam", "join Alex");
        assertEquals("[to Steve] No permission.\n", h.run("as Steve aegis disable"));
        assertTrue(h.plugin().checksEnabled());
        assertEquals("Completions for Steve: \n", h.run("tab Steve aegis "));

        h.run("perm Steve aegis.admin");
        assertEquals("Completions for Steve: enable, disable, reload, status, flags, checks, help\n", h.run("tab Steve aegis "));
        assertEquals("Completions for Steve: reload\n", h.run("tab Steve aegis RE"));
        assertEquals("Completions for Steve: Steve, Sam\n", h.run("tab Steve aegis flags s"));
        assertEquals("Completions for Steve: \n", h.run("tab Steve aegis status s"));
        assertTrue(h.run("as Steve aegis disable").contains("[to Steve] Aegis checks disabled."));
        assertFalse(h.plugin().checksEnabled());
    }

    @Test
    void aigreloadTakesInTheChangedConfigOnlyWithItsPermission() throws Exception {
        PluginHarness h = new PluginHarness(dir, null);
        h.run("join Steve");
        Files.writeString(dir.resolve("Aegis/config.yml"), "flags:\n  max-before-ban: 3\n");
        assertEquals("[to Steve] No permission.\n", h.run("as Steve aigreload"));
        assertEquals(10, h.plugin().configValues().maxFlagsBeforeBan());

        h.run("perm Steve aegis.reload");
        assertEquals("[to Steve] Aegis config reloaded.\n", h.run("as Steve aigreload"));
        assertEquals(3, h.plugin().configValues().maxFlagsBeforeBan());
        assertTrue(h.run("aigreload").contains("[to console] Aegis config reloaded."));
    }

    @Test
    void reloadClampsTheBanThresholdAndDecayAndResetsTheEnabledSwitch() throws Exception {
        PluginHarness h = new PluginHarness(dir, "flags:\n  max-before-ban: 0\n  decay-per-second: -5\n");
        assertEquals(1, h.plugin().configValues().maxFlagsBeforeBan());
        assertEquals(0.0, h.plugin().configValues().flagDecayPerSecond());

        h.run("aegis disable", "aigreload");
        assertTrue(h.plugin().checksEnabled());
        Files.writeString(dir.resolve("Aegis/config.yml"), "checks:\n  enabled-on-start: false\n");
        h.run("aegis enable", "aegis reload");
        assertFalse(h.plugin().checksEnabled());
    }
}
