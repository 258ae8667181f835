/*
 * Sits in a Netty pipeline and, for each inbound Packet, updates a per-player PlayerContext found
 * or created by UUID, then forwards every message downstream exactly once. Before a packet is
 * handled, block changes and velocities that have come due are flushed into that player's world
 * cache and simulation state. Client moves advance the PredictionEngine one tick at a time, and
 * its checks report violations through the ControlPlane. Server block changes and velocities are
 * delayed by the player's estimated one-way latency, while chunk data, inventory and transaction
 * packets update the world cache and InventoryTracker straight away.
 */
package ac.aegis.anticheat.packet;

import ac.aegis.anticheat.checks.FlyCheck;
import ac.aegis.anticheat.checks.PhaseCheck;
import ac.aegis.anticheat.checks.SpeedCheck;
import ac.aegis.anticheat.checks.TimerCheck;
import ac.aegis.anticheat.checks.VelocityCheck;
import ac.aegis.anticheat.checks.ViolationSink;
import ac.aegis.anticheat.control.ControlPlane;
import ac.aegis.anticheat.control.NoopControlPlane;
import ac.aegis.anticheat.inventory.InventoryTracker;
import ac.aegis.anticheat.inventory.ItemStackSnapshot;
import ac.aegis.anticheat.model.Vec3d;
import ac.aegis.anticheat.movement.MovementInput;
import ac.aegis.anticheat.movement.PlayerSimState;
import ac.aegis.anticheat.prediction.LatencyCompensator;
import ac.aegis.anticheat.prediction.PredictionEngine;
import ac.aegis.anticheat.prediction.PredictionFrame;
import ac.aegis.anticheat.version.BlockRemapper;
import ac.aegis.anticheat.version.ClientVersion;
import ac.aegis.anticheat.world.BlockMaterial;
import ac.aegis.anticheat.world.BlockState;
import ac.aegis.anticheat.world.ChunkReconstructor;
import ac.aegis.anticheat.world.PlayerWorldCache;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Netty inbound handler that feeds packets into per-player simulation state and passes them on unchanged.
 */
public final class PacketListener extends ChannelInboundHandlerAdapter {

  /**
   * A context is created on the first packet carrying a UUID, and computeIfAbsent on a
   * ConcurrentHashMap builds at most one per id even if reads overlap.
   */
  private final Map<UUID, PlayerContext> players = new ConcurrentHashMap<>();
  /**
   * The remapper and reconstructor are shared by all players, unlike the per-player state in
   * PlayerContext.
   */
  private final BlockRemapper blockRemapper = new BlockRemapper();
  private final ChunkReconstructor reconstructor = new ChunkReconstructor();
  private final ControlPlane controlPlane;

  public PacketListener() {
    this(new NoopControlPlane());
  }

  public PacketListener(ControlPlane controlPlane) {
    this.controlPlane = controlPlane;
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (msg instanceof Packet packet) {
      UUID playerId = packet.playerId();
      PlayerContext player = players.computeIfAbsent(playerId, ignored -> new PlayerContext(playerId,
          controlPlane));

      // The current time and tick are passed in so that block changes and velocities scheduled
      // earlier, and now due, are applied before this packet is processed.
      player.world.flushChanges(System.nanoTime());
      player.compensator.flush(player.tick, player.state);

      switch (packet.type()) {
        case CLIENT_MOVE -> {
          // While checks are off, the move is forwarded and only its position is recorded, so the
          // first move after they are back is simulated from there. Tick and the rest of the state
          // stay as they were. The early return stops the message from being forwarded a second
          // time at the end.
          if (!controlPlane.checksEnabled()) {
            ClientMovePacket skipped = (ClientMovePacket) packet;
            player.state.pos = player.lastActualPos = new Vec3d(skipped.x(), skipped.y(), skipped.z());
            super.channelRead(ctx, msg);
            return;
          }
          ClientMovePacket move = (ClientMovePacket) packet;
          player.state.yaw = move.yaw();
          player.state.gliding = move.gliding();
          player.state.riding = move.riding();
          // rideType is only overwritten while riding, so the last ride type is kept between
          // rides.
          if (move.riding()) {
            player.state.rideType = move.rideType();
          }
          // Slowdown applies if the client reports using an item or if the held item tracked from
          // slot packets causes slowdown on its own.
          player.state.usingItemSlowdown = move.useItem() || player.inventory.heldItemCausesSlowdown();

          MovementInput input = new MovementInput(
              move.strafe(),
              move.forward(),
              move.jump(),
              move.sprint(),
              move.sneak(),
              move.useItem(),
              move.glidingToggle(),
              move.descend(),
              move.pitch());

          Vec3d actual = new Vec3d(move.x(), move.y(), move.z());
          // The compound assignment raises tick before the other arguments are evaluated, so
          // justReceivedVelocity already sees the new tick; the first simulated move is tick 1.
          PredictionFrame frame = player.prediction.handleTick(player.tick += 1,
              player.state,
              input,
              player.lastActualPos,
              actual,
              player.world,
              player.justReceivedVelocity(),
              player.violationSink);

          // The predicted state replaces the old one, and its position is set to the reported one,
          // so the next move is simulated from where the client says it is.
          player.state = frame.predictedState();
          player.state.pos = actual;
          player.lastActualPos = actual;
          player.lastMoveNanos = System.nanoTime();
        }
        case SERVER_CHUNK_DATA -> {
          ServerChunkDataPacket chunkData = (ServerChunkDataPacket) packet;
          // Unlike block changes, chunk data goes into the world cache at once, with no latency
          // delay.
          player.world.upsertChunk(chunkData.chunkX(),
              chunkData.chunkZ(),
              reconstructor.fromChunkData(new ChunkReconstructor.ChunkDataPacket(chunkData.chunkX(),
                  chunkData.chunkZ(),
                  chunkData.protocolVersion(),
                  chunkData.sections())));
        }
        case SERVER_BLOCK_CHANGE -> {
          ServerBlockChangePacket bc = (ServerBlockChangePacket) packet;
          // The change takes effect one-way ping plus one tick after it is seen; with pingNanos at
          // 40 ms it applies 90 ms from now.
          long applyAt = System.nanoTime() + player.compensationNanos();
          // The server state is remapped to the block state for the player's client version before
          // it is cached.
          BlockState state = blockRemapper.toClientState(player.state.version,
              new BlockState(bc.stateId(), bc.protocolVersion(), bc.waterlogged(), bc.material(), bc.data()));
          player.world.scheduleBlockChange(applyAt, bc.x(), bc.y(), bc.z(), state);
        }
        case LATENCY_UPDATE -> {
          LatencyPacket p = (LatencyPacket) packet;
          // Integer division: a 120 ms round trip gives 60 ms one way.
          player.pingNanos = p.roundTripNanos() / 2; // crude one-way approx
        }
        case SERVER_VELOCITY -> {
          ServerVelocityPacket v = (ServerVelocityPacket) packet;
          // The velocity is scheduled for a later simulated tick; with 120 ms one-way ping,
          // compensationTicks is 2, so it lands at tick + 2.
          player.compensator.scheduleVelocity(player.tick + player.compensationTicks(),
              new Vec3d(v.vx(), v.vy(), v.vz()));
        }
        case HELD_SLOT -> player.inventory.setHeldSlot(((HeldSlotPacket) packet).slot());
        case WINDOW_SET_SLOT -> {
          WindowSetSlotPacket p = (WindowSetSlotPacket) packet;
          player.inventory.applySetSlot(p.slot(), new ItemStackSnapshot(p.itemId(), p.amount(), p.nbtHash()));
        }
        case WINDOW_ITEMS -> {
          WindowItemsPacket p = (WindowItemsPacket) packet;
          player.inventory.applyWindowItems(p.items());
        }
        // The send time is stored with the id so the matching TX_ACK below can be paired with it.
        case TX_SENT -> player.inventory.markTransaction(((TransactionPacket) packet).txId(), System.nanoTime());
        case TX_ACK -> player.inventory.acknowledge(((TransactionPacket) packet).txId());
        default -> {
        }
      }
    }

    // Non-Packet messages and every handled packet type, other than the skipped move that returned
    // early, reach this single forward.
    super.channelRead(ctx, msg);
  }

  /**
   * Holds all simulation, world, inventory and latency state for one player; the shown code reads
   * and writes it only from channelRead.
   */
  private static final class PlayerContext {
    private final UUID id;
    private final ControlPlane controlPlane;
    private final ViolationSink violationSink;
    private long tick;
    private long pingNanos;
    private long lastMoveNanos;
    /**
     * Until the first move, or a move while checks are off, the previous position is the origin.
     */
    private Vec3d lastActualPos = Vec3d.ZERO;
    /**
     * The client version starts as V1_20_PLUS and is the version block changes are remapped to.
     */
    private PlayerSimState state = new PlayerSimState(Vec3d.ZERO, ClientVersion.V1_20_PLUS);
    private final PlayerWorldCache world = new PlayerWorldCache();
    private final InventoryTracker inventory = new InventoryTracker();
    private final LatencyCompensator compensator = new LatencyCompensator();
    /**
     * Each player gets its own engine and its own check instances, so no check object is shared
     * between players.
     */
    private final PredictionEngine prediction = new PredictionEngine(List.of(
        new TimerCheck(),
        new SpeedCheck(),
        new FlyCheck(),
        new VelocityCheck(),
        new PhaseCheck()));

    private PlayerContext(UUID id, ControlPlane controlPlane) {
      this.id = id;
      this.controlPlane = controlPlane;
      // The sink tags each violation with this player's id before passing it to the control plane.
      this.violationSink = (check, severity, details) -> this.controlPlane.onViolation(this.id, check, severity, details);
    }

    /**
     * One tick is taken as 50 ms, so 30 ms of ping gives an 80 ms delay.
     */
    private long compensationNanos() {
      return pingNanos + 50_000_000; // include one tick buffer
    }

    /**
     * Whole ticks of ping, rounded down but never below 1: 30 ms gives 0, raised to 1, and 120 ms
     * gives 2.
     */
    private long compensationTicks() {
      return Math.max(1, pingNanos / 50_000_000);
    }

    /**
     * True for up to three ticks after the server velocity tick; if it is 10, ticks 11 to 13
     * qualify and tick 14 does not.
     */
    private boolean justReceivedVelocity() {
      return tick - state.serverVelocityTick <= 3;
    }
  }

  /**
   * channelRead casts by type(), so an implementation must return the type that matches its record
   * class, or the cast throws ClassCastException.
   */
  public interface Packet {
    PacketType type();

    UUID playerId();
  }

  public enum PacketType {
    CLIENT_MOVE,
    SERVER_CHUNK_DATA,
    SERVER_BLOCK_CHANGE,
    LATENCY_UPDATE,
    SERVER_VELOCITY,
    HELD_SLOT,
    WINDOW_SET_SLOT,
    WINDOW_ITEMS,
    TX_SENT,
    TX_ACK
  }

  public record ClientMovePacket(
      UUID playerId,
      double x,
      double y,
      double z,
      float yaw,
      float pitch,
      float strafe,
      float forward,
      boolean jump,
      boolean sprint,
      boolean sneak,
      boolean useItem,
      boolean gliding,
      boolean glidingToggle,
      boolean descend,
      boolean riding,
      PlayerSimState.RideType rideType) implements Packet {

    @Override
    public PacketType type() {
      return PacketType.CLIENT_MOVE;
    }
  }

  public record ServerBlockChangePacket(
      UUID playerId,
      int x,
      int y,
      int z,
      int stateId,
      int protocolVersion,
      boolean waterlogged,
      BlockMaterial material,
      int data) implements Packet {

    @Override
    public PacketType type() {
      return PacketType.SERVER_BLOCK_CHANGE;
    }
  }

  public record LatencyPacket(UUID playerId, long roundTripNanos) implements Packet {

    @Override
    public PacketType type() {
      return PacketType.LATENCY_UPDATE;
    }
  }

  public record ServerChunkDataPacket(
      UUID playerId,
      int chunkX,
      int chunkZ,
      int protocolVersion,
      List<ChunkReconstructor.SectionData> sections) implements Packet {

    @Override
    public PacketType type() {
      return PacketType.SERVER_CHUNK_DATA;
    }
  }

  public record ServerVelocityPacket(UUID playerId, double vx, double vy, double vz) implements Packet {

    @Override
    public PacketType type() {
      return PacketType.SERVER_VELOCITY;
    }
  }

  public record HeldSlotPacket(UUID playerId, int slot) implements Packet {

    @Override
    public PacketType type() {
      return PacketType.HELD_SLOT;
    }
  }

  public record WindowSetSlotPacket(UUID playerId, int slot, int itemId, int amount, int nbtHash) implements Packet {

    @Override
    public PacketType type() {
      return PacketType.WINDOW_SET_SLOT;
    }
  }

  public record WindowItemsPacket(UUID playerId, ItemStackSnapshot[] items) implements Packet {

    @Override
    public PacketType type() {
      return PacketType.WINDOW_ITEMS;
    }
  }

  /**
   * One record covers both directions: sentByServer picks TX_SENT, which records the send time, or
   * TX_ACK, which acknowledges the id.
   */
  public record TransactionPacket(UUID playerId, short txId, boolean sentByServer) implements Packet {

    @Override
    public PacketType type() {
      return sentByServer ? PacketType.TX_SENT : PacketType.TX_ACK;
    }
  }
}
