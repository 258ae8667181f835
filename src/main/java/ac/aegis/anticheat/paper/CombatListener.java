/*
 * Runs combat checks from server events: reach when a player deals damage, aim from repeated look
 * changes on movement, and click rate from arm swings. Per-player aim and click states live in two
 * maps. They are created on first use and removed on quit. Block damage, block break and
 * left-click-block events stamp lastDigNanos on the click state, so swings while mining are not
 * counted as clicks. Each handler reads the current settings snapshot and reports through
 * plugin.onViolation.
 */
package ac.aegis.anticheat.paper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

public final class CombatListener implements Listener {
    private final AegisPlugin plugin;
    /**
     * One AimState per player, holding the current 60-sample window.
     */
    private final Map<UUID, AimState> aimStates = new ConcurrentHashMap<>();
    /**
     * One ClickState per player, holding recent swing times, the burst buffer and the last dig
     * time.
     */
    private final Map<UUID, ClickState> clickStates = new ConcurrentHashMap<>();

    public CombatListener(AegisPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker) || !plugin.checksEnabled() || skip(attacker)) {
            return;
        }

        Entity victim = event.getEntity();
        AegisConfig cfg = plugin.configValues();

        if (cfg.combat().reachEnabled()) {
            // Measured from the attacker's eye to 0.9 blocks above the victim's location.
            double reach = reach(attacker.getEyeLocation(), victim.getLocation());
            if (reach > cfg.combat().maxReach()) {
                // Severity is 8 per block of excess. Example: reach 3.7 against a max of 3.2 gives
                // 4.0.
                plugin.onViolation(attacker.getUniqueId(), "Reach", (reach - cfg.combat().maxReach()) * 8.0, "reach=" + reach + " max=" + cfg.combat().maxReach());
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.checksEnabled()) {
            return;
        }
        Player p = event.getPlayer();
        if (skip(p)) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        AegisConfig cfg = plugin.configValues();
        if (!cfg.combat().aimEnabled()) {
            return;
        }

        AimState state = aimStates.computeIfAbsent(p.getUniqueId(), k -> new AimState());
        // Yaw is normalised so a turn across the wrap point counts as small. Pitch does not wrap,
        // so a plain difference is used.
        float dyaw = normalizeAngle(to.getYaw() - from.getYaw());
        float dpitch = Math.abs(to.getPitch() - from.getPitch());

        // Near-still rotations are skipped and do not count toward the 60 samples.
        if (Math.abs(dyaw) < 0.1f && dpitch < 0.1f) {
            return;
        }

        // Packs both turn sizes at 0.01-degree resolution into one key. Example: dyaw 1.23 and
        // dpitch 0.45 give 123 * 1000 + 45 = 123045. A sample counts as a duplicate when it equals
        // the previous key.
        int packed = (int) (Math.round(Math.abs(dyaw) * 100.0) * 1000L + Math.round(dpitch * 100.0));
        state.sampleCount++;
        if (packed == state.lastPacked) {
            state.duplicateCount++;
        }
        state.lastPacked = packed;

        // Every 60 moving samples, the duplicate rate is judged and the window resets. Example: 12
        // duplicates out of 60 is 20%. That exceeds a max of 14%, so Aim is reported with severity
        // 2.0.
        if (state.sampleCount >= 60) {
            double duplicateRate = (state.duplicateCount * 100.0) / state.sampleCount;
            if (duplicateRate > cfg.combat().aimDuplicateRate()) {
                plugin.onViolation(p.getUniqueId(), "Aim", duplicateRate / 10.0, "duplicateRate=" + duplicateRate + "%");
            }
            state.sampleCount = 0;
            state.duplicateCount = 0;
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onAnimation(PlayerAnimationEvent event) {
        if (!plugin.checksEnabled()) {
            return;
        }
        Player p = event.getPlayer();
        if (skip(p)) {
            return;
        }
        AegisConfig cfg = plugin.configValues();
        if (!cfg.combat().autoclickerEnabled()) {
            return;
        }

        ClickState state = clickStates.computeIfAbsent(p.getUniqueId(), k -> new ClickState());
        // Ignore animation events when player is likely mining/breaking blocks.
        if ((System.nanoTime() - state.lastDigNanos) < 1_000_000_000L) {
            return;
        }

        // Uses wall-clock milliseconds for the one-second window. Dig suppression above uses
        // nanoTime.
        long now = System.currentTimeMillis();

        state.clicks.addLast(now);
        // Keeps only swings from the last 1000 ms, so the deque size is the current clicks per
        // second.
        while (!state.clicks.isEmpty() && now - state.clicks.peekFirst() > 1000L) {
            state.clicks.removeFirst();
        }
        // Example: 21 swings in the last second against a max of 18.5 fills the buffer. From the
        // fourth such burst on, each reports severity (21 - 18.5) / 2 = 1.25.
        double cps = state.clicks.size();
        if (cps > cfg.combat().maxCps()) {
            // Require repeated high bursts before flagging.
            state.buffer++;
            if (state.buffer > 3) {
                plugin.onViolation(p.getUniqueId(), "AutoClicker", (cps - cfg.combat().maxCps()) / 2.0, "cps=" + cps + " max=" + cfg.combat().maxCps() + " buf=" + state.buffer);
            }
        } else if (state.buffer > 0) {
            // Each swing under the limit drains the buffer by one, to a floor of zero.
            state.buffer--;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping both states means a returning player starts with empty windows.
        UUID id = event.getPlayer().getUniqueId();
        aimStates.remove(id);
        clickStates.remove(id);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        if (!plugin.checksEnabled()) {
            return;
        }
        ClickState state = clickStates.computeIfAbsent(event.getPlayer().getUniqueId(), k -> new ClickState());
        // Marks the player as digging, so arm swings in the next second are ignored by
        // onAnimation.
        state.lastDigNanos = System.nanoTime();
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.checksEnabled()) {
            return;
        }
        ClickState state = clickStates.computeIfAbsent(event.getPlayer().getUniqueId(), k -> new ClickState());
        state.lastDigNanos = System.nanoTime();
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Without ignoreCancelled, cancelled left-clicks on blocks also mark digging.
        if (!plugin.checksEnabled()) {
            return;
        }
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            ClickState state = clickStates.computeIfAbsent(event.getPlayer().getUniqueId(), k -> new ClickState());
            state.lastDigNanos = System.nanoTime();
        }
    }

    /**
     * The 0.9 offset aims at a point above the victim's feet. The distance is straight-line, so
     * height gaps add to reach.
     */
    private static double reach(Location eye, Location victimLoc) {
        Vector eyeVec = eye.toVector();
        Vector target = victimLoc.toVector().add(new Vector(0.0, 0.9, 0.0));
        return eyeVec.distance(target);
    }

    private static float normalizeAngle(float angle) {
        // This brings the angle into (-180, 180] so that a wrap such as 359 to 1 reads as a
        // 2-degree turn. The remainder comes first, so a huge angle takes at most one step below.
        angle %= 360f;
        while (angle <= -180f) {
            angle += 360f;
        }
        while (angle > 180f) {
            angle -= 360f;
        }
        return angle;
    }

    /**
     * Creative, spectator and aegis.bypass holders are never checked.
     */
    private static boolean skip(Player p) {
        return p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR
                || p.hasPermission("aegis.bypass");
    }

    /**
     * aim window counters: the previous packed key, duplicates seen and samples taken in the
     * current window.
     */
    private static final class AimState {
        private int lastPacked;
        private int duplicateCount;
        private int sampleCount;
    }

    private static final class ClickState {
        private final Deque<Long> clicks = new ArrayDeque<>();
        private int buffer;
        private long lastDigNanos;
    }
}
