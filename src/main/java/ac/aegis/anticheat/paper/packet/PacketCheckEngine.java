/*
 * Runs packet-level cheat heuristics for each player. handle sorts every decoded snapshot by
 * substrings of its lowercased class name and sends it to the movement, swing, entity-use or
 * block-place analysis, or only records a dig time. A PacketPlayerState is kept per UUID in a
 * concurrent map, created on the first packet and dropped by remove. Most checks keep a buffer
 * that rises on each suspicious packet and decays by one otherwise, and they report through
 * plugin.onViolation only past a threshold. onMove stores the position and rotation that
 * onUseEntity and onBlockPlace later read.
 */
package ac.aegis.anticheat.paper.packet;

import ac.aegis.anticheat.paper.AegisConfig;
import ac.aegis.anticheat.paper.AegisPlugin;
import ac.aegis.anticheat.physics.HitboxRegistry;
import ac.aegis.anticheat.physics.PhysicsProfile;
import ac.aegis.anticheat.physics.VersionedPhysics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class PacketCheckEngine {
  private final AegisPlugin plugin;
  private final Map<UUID, PacketPlayerState> states = new ConcurrentHashMap<>();

  public PacketCheckEngine(AegisPlugin plugin) {
    this.plugin = plugin;
  }

  public void handle(Player player, PacketSnapshot snap) {
    AegisConfig cfg = plugin.configValues();
    // Both the packet section switch and the global checks switch must be on; otherwise the packet
    // leaves no trace, not even a new state entry.
    if (!cfg.packet().enabled() || !plugin.checksEnabled()) {
      return;
    }

    PacketPlayerState st = states.computeIfAbsent(player.getUniqueId(), k -> new PacketPlayerState());
    String n = snap.packetClassName().toLowerCase();

    // Branches are tested in order and the first match wins, so any name containing "look" goes to
    // onMove even if it also contains a later substring. A dig packet only stamps the time that
    // onSwing uses to skip clicks.
    if (n.contains("move") || n.contains("position") || n.contains("look")) {
      onMove(player, st, snap, cfg);
    } else if (n.contains("swing") || n.contains("armanimation")) {
      onSwing(player, st, snap, cfg);
    } else if (n.contains("useentity") || n.contains("interact")) {
      onUseEntity(player, st, snap, cfg);
    } else if (n.contains("useitemon") || n.contains("blockplace")) {
      onBlockPlace(player, st, snap, cfg);
    } else if (n.contains("blockdig") || n.contains("playerdigging")) {
      st.lastDigNanos = snap.nowNanos();
    }
  }

  public PacketPlayerState state(UUID id) {
    return states.get(id);
  }

  public void remove(UUID id) {
    states.remove(id);
  }

  private void onMove(Player player, PacketPlayerState st, PacketSnapshot snap, AegisConfig cfg) {
    PhysicsProfile physics = VersionedPhysics.forPlayer(player);
    // Fields the packet lacked arrive as null and fall back to the stored values, so a
    // rotation-only packet keeps the old position and yields a packet distance of zero.
    double nx = snap.x() != null ? snap.x() : st.x;
    double ny = snap.y() != null ? snap.y() : st.y;
    double nz = snap.z() != null ? snap.z() : st.z;
    float nyaw = snap.yaw() != null ? snap.yaw() : st.yaw;
    float npitch = snap.pitch() != null ? snap.pitch() : st.pitch;
    float prevYaw = st.yaw;
    float prevPitch = st.pitch;
    boolean onGround = snap.onGround() != null ? snap.onGround() : st.onGround;
    long now = snap.nowNanos();
    // The first packet is assumed to be 50 ms after the previous one, so it counts neither as fast
    // nor as a gap.
    long deltaPacket = st.lastPacketNanos == 0 ? 50_000_000L : (now - st.lastPacketNanos);
    st.lastPacketNanos = now;
    boolean inLiquid = isInOrNearLiquid(player);

    // Timer: each packet under 35 ms after the last raises the buffer, and each slower one lowers
    // it. For example, 12 packets 20 ms apart bring the buffer to 12, so the 11th and 12th are
    // flagged.
    if (deltaPacket < 35_000_000L) {
      st.timerBuffer++;
      if (st.timerBuffer > 10) {
        plugin.onViolation(player.getUniqueId(), "Timer", 2.4, "packetDeltaMs=" + (deltaPacket / 1_000_000.0));
      }
    } else {
      if (st.timerBuffer > 0) {
        st.timerBuffer--;
      }
    }

    double packetDistance = Math.sqrt((nx - st.x) * (nx - st.x) + (ny - st.y) * (ny - st.y) + (nz - st.z) * (nz - st.z));
    // Blink: a gap over 220 ms together with a jump over 1.4 blocks. The violation level scales
    // with distance, for example 3 blocks gives 7.8.
    if (deltaPacket > 220_000_000L && packetDistance > 1.4D) {
      st.blinkBuffer++;
      if (st.blinkBuffer > 2) {
        plugin.onViolation(player.getUniqueId(), "Blink", packetDistance * 2.6, "gapMs=" + (deltaPacket / 1_000_000.0) + " dist=" + packetDistance);
      }
    } else if (st.blinkBuffer > 0) {
      st.blinkBuffer--;
    }

    // BadPackets: any NaN component or a pitch beyond ±90 degrees, which only needs a net two such
    // packets to flag.
    if (Double.isNaN(nx) || Double.isNaN(ny) || Double.isNaN(nz) || Float.isNaN(nyaw) || Float.isNaN(npitch) || Math.abs(npitch) > 90f) {
      st.badPacketBuffer++;
      if (st.badPacketBuffer > 1) {
        plugin.onViolation(player.getUniqueId(), "BadPackets", 3.0, "invalidCoordinatesOrPitch");
      }
    } else if (st.badPacketBuffer > 0) {
      st.badPacketBuffer--;
    }

    double dy = ny - st.y;
    // Entering or leaving liquid opens a 15-packet grace window in which the Fly and PacketFly
    // checks are suppressed.
    if (inLiquid != st.wasInLiquid) {
      st.liquidTransitionTicks = 15;
    } else if (st.liquidTransitionTicks > 0) {
      st.liquidTransitionTicks--;
    }
    st.wasInLiquid = inLiquid;
    if (!onGround) {
      st.airTicks++;
      // The prediction is the previous dy minus gravity, scaled by vertical drag. With gravity
      // 0.08 and drag 0.98, a previous dy of 0.42 predicts 0.3332.
      double expectedDy = (st.lastDeltaY - physics.gravity()) * physics.dragY();
      double err = Math.abs(dy - expectedDy);
      // Only upward motion that deviates from the prediction counts, after two air moves, and
      // never while swimming, climbing, gliding, riding, flying or near liquid.
      if (cfg.packet().flyEnabled() && st.airTicks > 2 && err > cfg.packet().flyTolerance()
          && dy > 0.0D
          && !inLiquid
          && !player.isSwimming()
          && !player.isClimbing()
          && !player.isGliding()
          && !player.isInsideVehicle()
          && !player.isFlying()
          && st.liquidTransitionTicks <= 0) {
        st.flyBuffer++;
        if (st.flyBuffer > 4) {
          plugin.onViolation(player.getUniqueId(), "Fly", err * 24.0,
              "packetDy=" + dy + " expected=" + expectedDy + " err=" + err + " flyBuf=" + st.flyBuffer);
        }
      } else if (st.flyBuffer > 0) {
        st.flyBuffer--;
      }

      // PacketFly: the player is almost level (dy under 0.003) while covering more than 0.2 blocks
      // per packet, after 8 air packets, which looks like hovering horizontally.
      if (Math.abs(dy) < 0.003D && (packetDistance > 0.2D) && st.airTicks > 8
          && !inLiquid
          && !player.isSwimming()
          && st.liquidTransitionTicks <= 0) {
        st.packetFlyBuffer++;
        if (st.packetFlyBuffer > 5) {
          plugin.onViolation(player.getUniqueId(), "PacketFly", 2.9, "dy=" + dy + " dist=" + packetDistance + " airTicks=" + st.airTicks);
        }
      } else if (st.packetFlyBuffer > 0) {
        st.packetFlyBuffer--;
      }
    } else {
      // Landing resets the air count and the fly buffer to zero rather than decaying them, and
      // records where the player last stood.
      st.airTicks = 0;
      st.flyBuffer = 0;
      st.lastGroundLocation = new Location(player.getWorld(), nx, ny, nz, nyaw, npitch);
    }
    // The stored state is updated here, before the desync and rotation checks. Those checks use nx
    // and friends, plus prevYaw and prevPitch captured earlier, so this order does not change
    // their inputs.
    st.lastDeltaY = dy;
    st.x = nx;
    st.y = ny;
    st.z = nz;
    st.yaw = nyaw;
    st.pitch = npitch;
    st.onGround = onGround;
    st.lastMoveNanos = snap.nowNanos();

    // Server-packet desync check.
    Location serverLoc = player.getLocation();
    // Measures the distance from the server's current idea of the player's position to the
    // position the packet claims.
    double serverDesync = serverLoc.distance(new Location(player.getWorld(), nx, ny, nz));
    if (serverDesync > 2.4D) {
      st.desyncBuffer++;
      if (st.desyncBuffer > 2) {
        plugin.onViolation(player.getUniqueId(), "Desync", serverDesync * 2.0, "serverDelta=" + serverDesync);
      }
    } else if (st.desyncBuffer > 0) {
      st.desyncBuffer--;
    }

    // lastX and lastZ hold the previous packet's position, set at the end of this block.
    double horizontal = Math.hypot(nx - st.lastX, nz - st.lastZ);
    float yawDelta = Math.abs(normalizeAngle(nyaw - prevYaw));
    float pitchDelta = Math.abs(npitch - prevPitch);
    // The player barely moves horizontally (under 0.01) yet turns sharply. stationaryRotationTicks
    // counts such packets in a row, and after 20 of them Freecam starts accumulating too.
    if (horizontal < 0.01D && (yawDelta > 35f || pitchDelta > 20f)) {
      st.rotationSpoofBuffer++;
      st.stationaryRotationTicks++;
      if (st.rotationSpoofBuffer > 6) {
        plugin.onViolation(player.getUniqueId(), "RotationSpoof", st.rotationSpoofBuffer / 2.0,
            "yawDelta=" + yawDelta + " pitchDelta=" + pitchDelta);
      }
      if (st.stationaryRotationTicks > 20) {
        st.freecamBuffer++;
        if (st.freecamBuffer > 4) {
          plugin.onViolation(player.getUniqueId(), "Freecam", st.freecamBuffer / 2.0,
              "stationaryRotationTicks=" + st.stationaryRotationTicks);
        }
      }
    } else {
      if (st.rotationSpoofBuffer > 0) {
        st.rotationSpoofBuffer--;
      }
      if (st.freecamBuffer > 0) {
        st.freecamBuffer--;
      }
      st.stationaryRotationTicks = 0;
    }
    st.lastX = nx;
    st.lastY = ny;
    st.lastZ = nz;

    if (cfg.packet().killauraEnabled()) {
      // Rotation deltas are packed as hundredths of a degree, with yaw shifted up by 1000. For
      // example, a yaw delta of 1.23 and a pitch delta of 0.45 give 123045.
      int packed = (int) (Math.round(Math.abs(normalizeAngle(nyaw - prevYaw)) * 100.0) * 1000L
          + Math.round(Math.abs(npitch - prevPitch) * 100.0));
      // A move without a turn is no rotation sample, so standing still or walking straight never
      // counts as a duplicate.
      if (packed == 0) {
        return;
      }
      st.aimSamples++;
      if (packed == st.lastAimPacked) {
        st.aimDuplicateCount++;
      }
      st.lastAimPacked = packed;
      // Every 80 turning samples, the share of samples identical to the one before is checked. For
      // example, 40 of 80 is 50 percent, giving a violation level of 6.25, and then the window
      // restarts.
      if (st.aimSamples >= 80) {
        double dupRate = (st.aimDuplicateCount * 100.0) / st.aimSamples;
        if (dupRate > cfg.packet().aimDuplicateRate()) {
          plugin.onViolation(player.getUniqueId(), "KillAura", dupRate / 8.0, "duplicateRotationRate=" + dupRate);
        }
        st.aimSamples = 0;
        st.aimDuplicateCount = 0;
      }
    }
  }

  private void onSwing(Player player, PacketPlayerState st, PacketSnapshot snap, AegisConfig cfg) {
    st.lastSwingNanos = snap.nowNanos();
    // Swings within one second of a dig packet are not counted as clicks, though lastSwingNanos is
    // still updated.
    if (snap.nowNanos() - st.lastDigNanos < 1_000_000_000L) {
      return;
    }
    if (cfg.packet().autoclickerEnabled()) {
      // A sliding window in wall-clock milliseconds: entries older than 1000 ms are dropped, so
      // the deque size equals the clicks in the last second. With maxCps 20, a 24-click window
      // raises the buffer, and the fourth such swing in a row flags at level 2.
      long nowMs = System.currentTimeMillis();
      st.clickTimes.addLast(nowMs);
      while (!st.clickTimes.isEmpty() && (nowMs - st.clickTimes.peekFirst()) > 1000L) {
        st.clickTimes.removeFirst();
      }
      double cps = st.clickTimes.size();
      if (cps > cfg.packet().maxCps()) {
        st.autoClickerBuffer++;
        if (st.autoClickerBuffer > 3) {
          plugin.onViolation(player.getUniqueId(), "AutoClicker", (cps - cfg.packet().maxCps()) / 2.0,
              "packetCps=" + cps + " buf=" + st.autoClickerBuffer);
        }
      } else {
        if (st.autoClickerBuffer > 0) {
          st.autoClickerBuffer--;
        }
      }
    }
  }

  private void onUseEntity(Player player, PacketPlayerState st, PacketSnapshot snap, AegisConfig cfg) {
    st.lastUseEntityNanos = snap.nowNanos();
    Entity target = snap.targetEntity();
    if (target == null || !cfg.packet().reachEnabled()) {
      return;
    }
    HitboxRegistry.Hitbox hb = HitboxRegistry.forEntity(target);
    PhysicsProfile physics = VersionedPhysics.forPlayer(player);
    // Packet-based reach estimate.
    double eyeX = st.x;
    double eyeY = st.y + 1.62D;
    double eyeZ = st.z;
    Location tLoc = target.getLocation();
    double tx = tLoc.getX();
    double ty = tLoc.getY() + hb.height() * 0.5D;
    double tz = tLoc.getZ();
    double dist = Math.sqrt((eyeX - tx) * (eyeX - tx) + (eyeY - ty) * (eyeY - ty) + (eyeZ - tz) * (eyeZ - tz));
    double maxReach = cfg.packet().maxReach() + physics.reachMargin();
    // There is no buffer here, so every hit beyond the reach limit is reported at 9 per block over
    // it.
    if (dist > maxReach) {
      plugin.onViolation(player.getUniqueId(), "Reach", (dist - maxReach) * 9.0, "packetReach=" + dist + " max=" + maxReach);
    }
  }

  private void onBlockPlace(Player player, PacketPlayerState st, PacketSnapshot snap, AegisConfig cfg) {
    if (!cfg.packet().scaffoldEnabled()) {
      return;
    }
    // All three must hold: looking steeply down, placing within 90 ms of the last move packet, and
    // horizontal server velocity over 0.18.
    boolean suspiciousPitch = st.pitch > 76.0f;
    boolean suspiciousTiming = (snap.nowNanos() - st.lastMoveNanos) < 90_000_000L;
    boolean suspiciousSpeed = Math.hypot(player.getVelocity().getX(), player.getVelocity().getZ()) > 0.18D;
    if (suspiciousPitch && suspiciousTiming && suspiciousSpeed) {
      st.scaffoldBuffer++;
      if (st.scaffoldBuffer > 4) {
        plugin.onViolation(player.getUniqueId(), "Scaffold", 2.6, "pitch=" + st.pitch + " timing=" + (snap.nowNanos() - st.lastMoveNanos));
      }
    } else if (st.scaffoldBuffer > 0) {
      st.scaffoldBuffer--;
    }
  }

  /**
   * Returns true when the player is swimming or in water, or when the feet block, the block one
   * above or the block half a block below is liquid or one of the listed water-related materials.
   */
  private static boolean isInOrNearLiquid(Player player) {
    if (player.isSwimming() || player.isInWater()) {
      return true;
    }
    // Check block materials at the feet, head and just below the player.
    Location loc = player.getLocation();
    Block feet = loc.getBlock();
    Block head = loc.clone().add(0, 1, 0).getBlock();
    Block below = loc.clone().add(0, -0.5D, 0).getBlock();
    return feet.isLiquid() || head.isLiquid() || below.isLiquid()
        || isLiquidMaterial(feet.getType()) || isLiquidMaterial(head.getType()) || isLiquidMaterial(below.getType());
  }

  private static boolean isLiquidMaterial(Material m) {
    return m == Material.WATER
        || m == Material.LAVA
        || m == Material.BUBBLE_COLUMN
        || m == Material.KELP
        || m == Material.KELP_PLANT
        || m == Material.SEAGRASS
        || m == Material.TALL_SEAGRASS;
  }

  /**
   * Wraps into (-180, 180], so a turn from 179 to -179 counts as 2 degrees, not 358. The remainder
   * comes first, so a huge angle takes at most one step in the loops below.
   */
  private static float normalizeAngle(float angle) {
    angle %= 360f;
    while (angle <= -180f) {
      angle += 360f;
    }
    while (angle > 180f) {
      angle -= 360f;
    }
    return angle;
  }
}
