package ac.aegis.anticheat.paper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * Aegis loaded by the stand-in server from plugin.yml, with its data under a test's folder; lines
 * run as typed, and each run returns what the server printed.
 */
final class PluginHarness {
    /** Flags are recorded but never punish, so a test can raise many of them. */
    static final String LENIENT = """
            flags:
              max-before-ban: 100000
            punish:
              setback:
                enabled: false
              kick-on-high-severity:
                enabled: false
            """;

    /**
     * Every run shares this one buffer; run resets it first, so each call returns only the lines
     * that call printed.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final StandInServer server;

    /** A null config leaves plugins/Aegis/config.yml for the plugin to write. */
    PluginHarness(Path dir, String config) throws Exception {
        // The file is written before the server starts, so the plugin loads it instead of writing
        // its default.
        if (config != null) {
            Files.createDirectories(dir.resolve("Aegis"));
            Files.writeString(dir.resolve("Aegis/config.yml"), config);
        }
        // Autoflush is on, so each printed line is already in the buffer when run reads it.
        server = new StandInServer(dir.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }

    /** LENIENT, with Steve joined and moved onto a stone block, at 0.5 65 0.5. */
    static PluginHarness steveOnStone(Path dir) throws Exception {
        PluginHarness h = new PluginHarness(dir, LENIENT);
        h.run("block 0 64 0 STONE", "join Steve", "move Steve 0.5 65 0.5");
        return h;
    }

    String run(String... lines) {
        bytes.reset();
        for (String line : lines) {
            server.execute(line);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    AegisPlugin plugin() {
        return (AegisPlugin) server.plugin();
    }

    double points(String player) {
        return plugin().playerFlagPoints(server.player(player).getUniqueId());
    }

    int spawn(String type, double x, double y, double z) {
        Matcher m = Pattern.compile("entity id (\\d+)").matcher(run("spawn " + type + " " + x + " " + y + " " + z));
        // Output without "entity id N" leaves find false, and group then throws
        // IllegalStateException.
        m.find();
        return Integer.parseInt(m.group(1));
    }

    static boolean flagged(String output, String check) {
        // The trailing space stops a name from matching a longer name that starts with it; the
        // leading space stops it matching a longer name that ends with it.
        return output.contains(" check=" + check + " ");
    }
}
