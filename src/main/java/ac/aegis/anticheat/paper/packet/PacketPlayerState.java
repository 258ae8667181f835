package ac.aegis.anticheat.paper.packet;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bukkit.Location;

/**
 * Mutable per-player values shared by all packet checks; each buffer counts up on suspicious input
 * and down otherwise.
 */
public final class PacketPlayerState {
  public double x;
  public double y;
  public double z;
  public float yaw;
  public float pitch;
  public double lastDeltaY;
  public long lastMoveNanos;
  public long lastUseEntityNanos;
  public long lastSwingNanos;
  public int airTicks;
  public boolean onGround;
  public Location lastGroundLocation;
  public int aimDuplicateCount;
  public int aimSamples;
  public int lastAimPacked;
  /**
   * Click times in wall-clock milliseconds, oldest first, trimmed to the last second.
   */
  public final Deque<Long> clickTimes = new ArrayDeque<>();
  public int scaffoldBuffer;
  public long lastPacketNanos;
  public int timerBuffer;
  public int blinkBuffer;
  public int packetFlyBuffer;
  public int badPacketBuffer;
  public int rotationSpoofBuffer;
  public int freecamBuffer;
  public int desyncBuffer;
  public int stationaryRotationTicks;
  public double lastX;
  public double lastY;
  public double lastZ;
  public int flyBuffer;
  /** Tracks whether the player was in liquid on the last move packet, used for transition grace. */
  public boolean wasInLiquid;
  /** Grants a grace window after a liquid transition (entry or exit). */
  public int liquidTransitionTicks;
  /** Time of the last dig packet; swings shortly after it are not counted as clicks. */
  public long lastDigNanos;
  public int autoClickerBuffer;
}
