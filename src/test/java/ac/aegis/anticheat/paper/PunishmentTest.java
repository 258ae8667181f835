/*
 * Calls onViolation directly and checks how flags turn into points, kicks, bans, setbacks and
 * webhook posts, each test writing its own config first.
 */
package ac.aegis.anticheat.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.WebhookReceiver;

class PunishmentTest {
    @TempDir
    Path dir;

    private static UUID id(PluginHarness h, String name) {
        return h.server.player(name).getUniqueId();
    }

    @Test
    void pointsAreTheCheckWeightPlusATenthOfSeverityAndDecayWithTime() throws Exception {
        PluginHarness h = new PluginHarness(dir, "flags:\n  max-before-ban: 1000\n  decay-per-second: 10\n");
        h.run("join Steve");
        h.plugin().onViolation(id(h, "Steve"), "fly", 12, "test");
        // Fly at severity 12 gives 2.0 + 12 / 10 = 3.2; the lower-case name is matched the same as
        // Fly.
        assertEquals(3.2, h.points("Steve"), 1e-9);
        h.plugin().onViolation(id(h, "Steve"), "Unknown", 14, "test");
        // 5.6 is 3.2 + 14 / 10 + 1.0, and the points may sit below it by at most 0.6 of decay.
        assertTrue(h.points("Steve") <= 5.6 && h.points("Steve") > 5.0, () -> "points " + h.points("Steve"));
        Thread.sleep(300);
        h.plugin().onViolation(id(h, "Steve"), "Timer", 0, "test");
        // The bound allows Timer 1.2 and needs more than 2 points of decay from the 300 ms sleep,
        // which at 10 per second is about 3.
        assertTrue(h.points("Steve") < 5.6 + 1.2 - 2.0, () -> "points " + h.points("Steve"));
    }

    @Test
    void highSeverityKicksAndTheThresholdBansKicksAndClearsTheRecord() throws Exception {
        PluginHarness h = new PluginHarness(dir, "punish:\n  setback:\n    enabled: false\n");
        h.run("join Steve", "join Alex");
        UUID steve = id(h, "Steve");
        h.plugin().onViolation(steve, "Speed", 14.9, "test");
        assertNotNull(Bukkit.getPlayer(steve));
        // Under the default high-severity kick, 14.9 keeps Steve online and 15 removes him.
        h.plugin().onViolation(steve, "Speed", 15, "test");
        assertNull(Bukkit.getPlayer(steve));
        // Points outlive the kick: 6.19 fits two Speed flags weighing 1.6 each plus 1.49 and 1.5.
        assertEquals(6.19, h.plugin().playerFlagPoints(steve), 0.01);

        UUID alex = id(h, "Alex");
        // Four Fly flags at severity 5 add 2.5 each, just under 10 after decay; the fifth reaches
        // the default max-before-ban of 10, so Alex is banned, kicked and his points reset to
        // zero.
        for (int i = 0; i < 4; i++) {
            h.plugin().onViolation(alex, "Fly", 5, "test");
        }
        assertTrue(h.points("Alex") > 9.0);
        h.plugin().onViolation(alex, "Fly", 5, "test");
        assertNull(Bukkit.getPlayer(alex));
        assertEquals(0.0, h.plugin().playerFlagPoints(alex));
        assertTrue(h.run("join Alex").contains("Alex can't join: banned"));
    }

    @Test
    void theKickActionKicksWithoutBanning() throws Exception {
        // One Fly flag at severity 0 is worth exactly 2.0, reaching max-before-ban 2; with action
        // kick Alex is removed but may join again.
        PluginHarness h = new PluginHarness(dir, "flags:\n  max-before-ban: 2\npunish:\n  action: kick\n");
        h.run("join Alex");
        h.plugin().onViolation(id(h, "Alex"), "Fly", 0, "test");
        // Looks Alex up by the offline-mode UUID derived from his name.
        assertNull(Bukkit.getPlayer(UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes())));
        assertTrue(h.run("join Alex").contains("Alex joined"));
    }

    @Test
    void setbackReturnsToTheLastGroundLocationOnlyInCombat() throws Exception {
        PluginHarness h = new PluginHarness(dir, "flags:\n  max-before-ban: 1000\n");
        int zombie = h.spawn("ZOMBIE", 0.5, 65, 2.5);
        // Steve lands on stone at y 65 and then rises to 65.4, so his last ground location stays
        // 0.5 65 0.5.
        h.run("block 0 64 0 STONE", "join Steve", "move Steve 0.5 65 0.5", "move Steve 0.5 65.4 0.8");
        h.plugin().onViolation(id(h, "Steve"), "Fly", 1, "test");
        // Outside combat a Fly flag teleports nobody, even after wait 0.
        assertFalse(h.run("wait 0").contains("Teleported"));

        h.run("attack Steve " + zombie);
        // Attacking the zombie puts Steve in combat, yet NoFall still does not set him back.
        h.plugin().onViolation(id(h, "Steve"), "NoFall", 1, "test");
        assertFalse(h.run("wait 0").contains("Teleported"));
        // FLY does; the teleport is only scheduled, so Steve stays at 65.4 until wait 0 runs it.
        h.plugin().onViolation(id(h, "Steve"), "FLY", 1, "test");
        assertEquals(65.4, h.server.player("Steve").getLocation().getY());
        assertEquals("Teleported Steve to 0.500 65.000 0.500\n", h.run("wait 0"));
        assertEquals(65.0, h.server.player("Steve").getLocation().getY());
    }

    @Test
    void webhookPostsEachFlagAsJsonOnlyWhenEnabled() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the OS pick a free port, read back for the URL; each request body lands in
        // the queue.
        HttpServer receiver = WebhookReceiver.start(0, bodies::add);
        try {
            PluginHarness h = new PluginHarness(dir, "flags:\n  max-before-ban: 1000\nwebhook:\n  enabled: true\n  url: \"http://127.0.0.1:"
                    + receiver.getAddress().getPort() + "/hook\"\n  avatar-url: \"http://a/b.png\"\n");
            h.run("join Steve");
            h.plugin().onViolation(id(h, "Steve"), "Fly", 3, "dy=\"1\"");
            // Points: 2.30 is 2.0 + 3 / 10, and the quotes in the details arrive escaped inside
            // the JSON string.
            assertEquals("{\"username\":\"AegisAC\",\"avatar_url\":\"http://a/b.png\",\"embeds\":[{\"title\":\"Aegis Flag\",\"description\":"
                    + "\"Player: Steve\\nCheck: Fly\\nSeverity: 3.00\\nPoints: 2.30\\nDetails: dy=\\\"1\\\"\"}]}", bodies.poll(10, TimeUnit.SECONDS));

            // The config is rewritten with the webhook off and loaded through aigreload, after
            // which no body may arrive within a second.
            h.run("aegis disable");
            java.nio.file.Files.writeString(dir.resolve("Aegis/config.yml"), "webhook:\n  enabled: false\n  url: \"http://127.0.0.1:"
                    + receiver.getAddress().getPort() + "/hook\"\n");
            h.run("aigreload");
            h.plugin().onViolation(id(h, "Steve"), "Fly", 3, "test");
            assertNull(bodies.poll(1, TimeUnit.SECONDS));
            assertFalse(h.plugin().configValues().webhook().enabled());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            receiver.stop(0);
        }
    }
}
