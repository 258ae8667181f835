/*
 * Checks that enabling the plugin with no config writes the default file and binds both commands,
 * that a joining player's channel gets Aegis's handler just ahead of the server's packet_handler,
 * and that stopping the server takes out only that handler.
 */
package ac.aegis.anticheat.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import io.netty.channel.ChannelPipeline;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class PluginLifecycleTest {
    @TempDir
    Path dir;

    @Test
    void enableWritesConfigRegistersCommandsInjectionAndDisableRemovesTheHandler() throws Exception {
        PluginHarness h = new PluginHarness(dir, null);
        assertTrue(Files.readString(dir.resolve("Aegis/config.yml")).contains("max-before-ban: 10"));
        assertInstanceOf(AegisCommand.class, h.plugin().getCommand("aegis").getExecutor());
        assertInstanceOf(AigReloadCommand.class, h.plugin().getCommand("aigreload").getExecutor());

        h.run("join Steve");
        ChannelPipeline pipeline = ((StandInServer.CraftPlayer) h.server.player("Steve")).channel().pipeline();
        // Netty names its own head and tail entries after DefaultChannelPipeline, so they are
        // dropped before checking the order.
        List<String> names = pipeline.names().stream().filter(n -> !n.startsWith("DefaultChannelPipeline")).collect(Collectors.toList());
        assertTrue(names.get(0).startsWith("aegis_packet_"), names::toString);
        assertEquals("packet_handler", names.get(1));

        // Stopping disables the plugin, which has to remove its handler while the server's stays.
        h.server.stop();
        assertNull(pipeline.get(names.get(0)));
        assertTrue(pipeline.get("packet_handler") != null);
    }
}
