package ac.aegis.anticheat.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.aegis.anticheat.control.ControlPlane;
import ac.aegis.anticheat.movement.PlayerSimState;
import ac.aegis.anticheat.world.ChunkReconstructor;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PacketListenerTest {
  private static final UUID PLAYER = UUID.randomUUID();

  private static final class Recorder implements ControlPlane {
    private final List<String> checks = new ArrayList<>();
    private boolean enabled = true;

    @Override
    public boolean checksEnabled() {
      return enabled;
    }

    @Override
    public void onViolation(UUID playerId, String checkName, double severity, String details) {
      assertEquals(PLAYER, playerId);
      checks.add(checkName);
    }
  }

  private static PacketListener.ClientMovePacket hover() {
    return moveTo(0, 0, 0);
  }

  private static PacketListener.ClientMovePacket moveTo(double x, double y, double z) {
    return new PacketListener.ClientMovePacket(PLAYER, x, y, z, 0f, 0f, 0f, 0f, false, false, false, false,
        false, false, false, false, PlayerSimState.RideType.NONE);
  }

  private static void stoneFloor(EmbeddedChannel channel) {
    int[] stateIds = new int[16 * 16 * 16];
    Arrays.fill(stateIds, 0, 16 * 16, 1);
    channel.writeInbound(new PacketListener.ServerChunkDataPacket(PLAYER, 0, 0, 770,
        List.of(new ChunkReconstructor.SectionData(0, stateIds))));
  }

  @Test
  void movesThatDefyThePredictedFallAreFlaggedAndPassedOn() {
    Recorder recorder = new Recorder();
    EmbeddedChannel channel = new EmbeddedChannel(new PacketListener(recorder));
    for (int tick = 1; tick <= 3; tick++) {
      PacketListener.ClientMovePacket move = hover();
      channel.writeInbound(move);
      assertSame(move, channel.readInbound());
    }
    assertEquals(List.of("Velocity", "Velocity", "Velocity"), recorder.checks);
    for (int tick = 4; tick <= 11; tick++) {
      channel.writeInbound(hover());
    }
    assertEquals(4, recorder.checks.stream().filter("Phase"::equals).count());
    assertEquals(1, recorder.checks.stream().filter("Fly"::equals).count());
  }

  @Test
  void aPlayerStandingOnStoneIsFlaggedOnlyOnItsFirstMoveFromTheOrigin() {
    Recorder recorder = new Recorder();
    EmbeddedChannel channel = new EmbeddedChannel(new PacketListener(recorder));
    stoneFloor(channel);
    channel.writeInbound(moveTo(0.5, 1, 0.5));
    assertEquals(1, recorder.checks.size());
    for (int tick = 2; tick <= 11; tick++) {
      channel.writeInbound(moveTo(0.5, 1, 0.5));
    }
    assertEquals(1, recorder.checks.size());
  }

  @Test
  void withChecksDisabledOnlyThePositionIsRecordedAndTheMoveIsPassedOnOnce() {
    Recorder recorder = new Recorder();
    recorder.enabled = false;
    EmbeddedChannel channel = new EmbeddedChannel(new PacketListener(recorder));
    stoneFloor(channel);
    channel.readInbound();
    for (int tick = 1; tick <= 12; tick++) {
      PacketListener.ClientMovePacket move = moveTo(5.5, 1, 5.5);
      channel.writeInbound(move);
      assertSame(move, channel.readInbound());
      assertNull(channel.readInbound());
    }
    assertTrue(recorder.checks.isEmpty());
    channel.writeInbound("not a packet");
    assertEquals("not a packet", channel.readInbound());
    recorder.enabled = true;
    channel.writeInbound(moveTo(5.5, 1, 5.5));
    assertTrue(recorder.checks.isEmpty(), recorder.checks.toString());
  }
}
