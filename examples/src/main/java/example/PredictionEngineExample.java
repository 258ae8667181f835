/*
 * Example for the movement-prediction engine, compiled with stubs/ and never shipped in the plugin
 * jar: a PacketListener in an io.netty EmbeddedChannel gets a chunk with a stone floor, then the
 * moves of a player who hangs still over a hole in it. The engine expects the player to fall, and
 * its ControlPlane (NoopControlPlane) prints each flag as it comes.
 */
package example;

import ac.aegis.anticheat.movement.PlayerSimState;
import ac.aegis.anticheat.packet.PacketListener;
import ac.aegis.anticheat.world.ChunkReconstructor;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

public final class PredictionEngineExample {
    private static final int PROTOCOL_1_21_5 = 770;
    private static final int STONE = 1;

    private PredictionEngineExample() {
    }

    public static void main(String[] args) {
        UUID player = UUID.nameUUIDFromBytes("example".getBytes());
        EmbeddedChannel channel = new EmbeddedChannel(new PacketListener());

        // The bottom layer of chunk (0, 0) is stone, but for the block at the origin: a hole.
        int[] stateIds = new int[16 * 16 * 16];
        for (int i = 1; i < 16 * 16; i++) {
            stateIds[i] = STONE;
        }
        channel.writeInbound(new PacketListener.ServerChunkDataPacket(player, 0, 0, PROTOCOL_1_21_5,
                List.of(new ChunkReconstructor.SectionData(0, stateIds))));

        // The engine starts the player at the origin, over the hole; each move says it stays there.
        for (int tick = 1; tick <= 12; tick++) {
            System.out.println("move " + tick + ": the client stays at 0 0 0");
            channel.writeInbound(new PacketListener.ClientMovePacket(player, 0.0, 0.0, 0.0, 0f, 0f, 0f, 0f,
                    false, false, false, false, false, false, false, false, PlayerSimState.RideType.NONE));
        }
        channel.finishAndReleaseAll();
    }
}
