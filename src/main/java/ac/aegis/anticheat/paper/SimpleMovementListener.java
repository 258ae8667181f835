/*
 * Checks player movement events for fly, speed and no-fall cheats, keeping one MotionState per
 * player from first move until quit. A move on the ground, on a ladder, in liquid, flying,
 * gliding, swimming or in a vehicle resets the air state. Such a move may report NoFall if a long
 * tracked fall ended without the server recording fall distance. Airborne moves build up fall
 * distance. From the third airborne move on, vertical speed is compared with a gravity model, and
 * upward moves that miss it report Fly. Horizontal speed per move is checked on every airborne
 * move.
 */
package ac.aegis.anticheat.paper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

public final class SimpleMovementListener implements Listener {
    /**
     * Downward speed added per move in the gravity model, multiplied by DRAG_Y after subtraction.
     */
    private static final double GRAVITY_STEP = 0.08;
    private static final double DRAG_Y = 0.98;

    private final AegisPlugin plugin;
    private final Map<UUID, MotionState> states = new ConcurrentHashMap<>();

    public SimpleMovementListener(AegisPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.checksEnabled()) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        Player p = event.getPlayer();
        if (skip(p)) {
            return;
        }
        // World changes are skipped because a delta across worlds has no meaning.
        if (from.getWorld() != to.getWorld()) {
            return;
        }

        UUID id = p.getUniqueId();
        MotionState state = states.computeIfAbsent(id, k -> new MotionState());

        Vector delta = to.toVector().subtract(from.toVector());
        double horizontal = Math.hypot(delta.getX(), delta.getZ());
        double dy = delta.getY();

        // A ladder or vine holds the player as the ground does: it sets a steady climb speed and
        // clears the fall distance.
        boolean grounded = p.isOnGround() || p.isClimbing();
        boolean inLiquid = isInOrNearLiquid(p);
        // Any of these states ends the airborne run, because normal gravity does not apply in
        // them.
        boolean reset = grounded || p.isFlying() || p.isGliding() || p.isSwimming() || p.isInsideVehicle() || inLiquid;
        AegisConfig cfg = plugin.configValues();

        if (reset) {
            // Only reached through flying, gliding, swimming or a vehicle. The last move must have
            // been falling faster than 0.6 per move, and the tracked fall must exceed the minimum,
            // while the server's own fall distance is zero. Severity is fixed at 2.2.
            if (!grounded
                    && !inLiquid
                    && state.lastDy < -0.6
                    && state.fallDistance > cfg.movement().noFallMinDistance()
                    && p.getFallDistance() <= 0.0
                    && cfg.movement().noFallEnabled()) {
                plugin.onViolation(id, "NoFall", 2.2, "fallDistance=" + state.fallDistance + " resetWithoutDamage=true");
            }
            // Keeping this move's dy gives the next airborne move a starting speed for the gravity
            // model.
            state.lastDy = dy;
            state.airTicks = 0;
            state.buffer = 0;
            state.fallDistance = 0.0;
            return;
        }

        state.airTicks++;
        // Only downward motion adds to the tracked fall. Rising while airborne never reduces it.
        state.fallDistance += Math.max(0.0, -dy);

        // The first two airborne moves only record dy, so a jump's take-off is not judged.
        if (state.airTicks < 3) {
            state.lastDy = dy;
            return;
        }

        // Example: last dy 0.42 gives (0.42 - 0.08) * 0.98 = 0.3332. A move with dy 0.42 then has
        // an error of 0.0868, which exceeds the default 0.08, so Fly is reported with severity
        // 1.736.
        double expectedDy = (state.lastDy - GRAVITY_STEP) * DRAG_Y;
        double error = Math.abs(dy - expectedDy);
        state.lastDy = dy;

        // Only rising moves are judged. Every such miss reports, and the buffer is only shown in
        // the details.
        if (cfg.movement().flyEnabled() && error > cfg.movement().flyTolerance() && dy > 0.0) {
            state.buffer++;
            plugin.onViolation(id, "Fly", error * 20.0, "dy=" + dy + " expected=" + expectedDy + " error=" + error + " buffer=" + state.buffer);
        } else if (state.buffer > 0) {
            state.buffer--;
        }

        if (cfg.movement().speedEnabled() && horizontal > cfg.movement().speedMaxBlocksPerTick()) {
            // Severity is six times the whole horizontal distance, not the excess. Example: 1.0
            // blocks gives 6.0.
            plugin.onViolation(id, "Speed", horizontal * 6.0, "horizontal=" + horizontal + " max=" + cfg.movement().speedMaxBlocksPerTick());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the state means a rejoining player starts with no air time or fall.
        states.remove(event.getPlayer().getUniqueId());
    }

    private static boolean isInOrNearLiquid(Player p) {
        if (p.isSwimming()) {
            return true;
        }
        if (p.isInWater()) {
            return true;
        }
        Location loc = p.getLocation();
        Block feet = loc.getBlock();
        // Feet, head (one block up) and below (half a block down) are tested, so standing at a
        // water edge counts too.
        Block head = loc.clone().add(0.0, 1.0, 0.0).getBlock();
        Block below = loc.clone().add(0.0, -0.5, 0.0).getBlock();
        return isLiquidMaterial(feet.getType())
                || isLiquidMaterial(head.getType())
                || isLiquidMaterial(below.getType())
                || feet.isLiquid()
                || head.isLiquid()
                || below.isLiquid();
    }

    private static boolean isLiquidMaterial(Material m) {
        // Water plants and bubble columns count as liquid here along with water and lava.
        return m == Material.WATER
                || m == Material.LAVA
                || m == Material.BUBBLE_COLUMN
                || m == Material.KELP
                || m == Material.KELP_PLANT
                || m == Material.SEAGRASS
                || m == Material.TALL_SEAGRASS;
    }

    private static boolean skip(Player p) {
        return p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR
                || p.hasPermission("aegis.bypass");
    }

    /**
     * airborne run state: last vertical speed, downward distance so far, airborne moves so far and
     * the fly buffer.
     */
    private static final class MotionState {
        private double lastDy;
        private double fallDistance;
        private int airTicks;
        private int buffer;
    }
}
