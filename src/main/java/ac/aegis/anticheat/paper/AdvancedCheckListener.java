/*
 * Watches player movement, melee hits, block placement and breaking, item consumption and
 * inventory clicks, and reports suspected cheats through plugin.onViolation with a check name, a
 * weight and a detail string. Most handlers first return when checks are globally off or skip
 * exempts the player, then fetch or lazily create that player's State keyed by UUID. State carries
 * timestamps, counters and named buffers between events, so several checks judge patterns across
 * events rather than single ones. onMove stamps lastMoveNanos, which onDamage reads for its
 * TriggerBot timing, and onQuit drops the State so a rejoining player starts from zeroes.
 */
package ac.aegis.anticheat.paper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class AdvancedCheckListener implements Listener {

    private final AegisPlugin plugin;
    /**
     * One State per player UUID, created by computeIfAbsent in the handlers and removed only in
     * onQuit.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    public AdvancedCheckListener(AegisPlugin plugin) {
        this.plugin = plugin;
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
        // A missing destination or a change of world gives no meaningful displacement, so nothing
        // is checked or recorded.
        if (to == null || from.getWorld() != to.getWorld()) {
            return;
        }

        State st = states.computeIfAbsent(p.getUniqueId(), k -> new State());
        // d is this event's displacement; dxz is its horizontal length, e.g. dx 0.3 and dz 0.4
        // give dxz 0.5.
        Vector d = to.toVector().subtract(from.toVector());
        double dxz = Math.hypot(d.getX(), d.getZ());
        double dy = d.getY();
        long now = System.nanoTime();
        Block feet = to.getBlock();
        // Sampling 0.1 below the destination catches a player standing on a liquid surface whose
        // feet block is air.
        Block below = to.clone().add(0, -0.1, 0).getBlock();
        Material mFeet = feet.getType();
        Material mBelow = below.getType();

        // Jesus / LiquidWalk
        if ((isLiquid(mBelow) || isLiquid(mFeet)) && !p.isSwimming() && !p.isInWater() && !p.isInsideVehicle()
                && dy > -0.01 && dy < 0.05 && dxz > 0.22) {
            // The weight grows with horizontal speed, e.g. dxz 0.3 over water with near-zero dy
            // reports 1.5.
            plugin.onViolation(p.getUniqueId(), "Jesus", dxz * 5.0, "liquidWalk dy=" + dy + " dxz=" + dxz);
        }
        if (isLiquid(mFeet) && !p.isSwimming() && !p.isInWater() && dxz > 0.36) {
            plugin.onViolation(p.getUniqueId(), "LiquidWalk", dxz * 4.0, "waterAccel=" + dxz);
        }

        // Step
        if (dy > 0.66 && dy < 1.25 && !p.isFlying() && !p.isGliding() && !p.isInsideVehicle()) {
            // A single move rising more than 0.66 and less than 1.25 blocks; dy 1.0 reports weight
            // 6.0.
            plugin.onViolation(p.getUniqueId(), "Step", dy * 6.0, "stepDy=" + dy);
        }

        // FastLadder
        if (isLadderLike(mFeet) && dy > 0.22) {
            plugin.onViolation(p.getUniqueId(), "FastLadder", dy * 8.0, "ladderDy=" + dy);
        }

        // Spider
        if (!isLadderLike(mFeet) && !p.isFlying() && !p.isGliding() && !p.isSwimming() && !p.isInWater() && !isLiquid(mFeet)
                && !p.hasPotionEffect(PotionEffectType.LEVITATION)
                && (feet.getRelative(1, 0, 0).getType().isSolid()
                || feet.getRelative(-1, 0, 0).getType().isSolid()
                || feet.getRelative(0, 0, 1).getType().isSolid()
                || feet.getRelative(0, 0, -1).getType().isSolid())
                && dy > 0) {
            // With the wall conditions met and dy above zero, the seventh consecutive such move
            // exceeds the normal limit of 6 and reports 7 * 1.5 = 10.5; jump boost doubles the
            // limit to 12.
            int maxSpiderTicks = p.hasPotionEffect(PotionEffectType.JUMP_BOOST) ? 12 : 6;
            st.spiderTicks++;
            if (st.spiderTicks > maxSpiderTicks) {
                plugin.onViolation(p.getUniqueId(), "Spider", st.spiderTicks * 1.5, "wallClimbTicks=" + st.spiderTicks);
            }
        } else if (dy <= 0) {
            st.spiderTicks = 0;
        }

        // LongJump
        if (!p.isOnGround() && dxz > 1.1 && !p.isGliding() && !p.isSwimming() && !p.isInWater() && !isLiquid(mFeet)) {
            plugin.onViolation(p.getUniqueId(), "LongJump", dxz * 4.5, "airHorizontal=" + dxz);
        }

        // Glide (manual)
        if (!p.isOnGround() && !p.isGliding() && !p.isSwimming() && !p.isInWater() && !isLiquid(mFeet) && !isLiquid(mBelow) && dy < 0 && dy > -0.03) {
            // Counts consecutive airborne moves descending by less than 0.03; any other move
            // resets the count, and the ninth reports 9 / 3 = 3.0.
            st.glideTicks++;
            if (st.glideTicks > 8) {
                plugin.onViolation(p.getUniqueId(), "Glide", st.glideTicks / 3.0, "slowFallTicks=" + st.glideTicks);
            }
        } else {
            st.glideTicks = 0;
        }

        // ElytraFly
        if (p.isGliding() && (dxz > 1.8 || dy > 0.2)) {
            plugin.onViolation(p.getUniqueId(), "ElytraFly", dxz * 3.0, "elytraBoost dxz=" + dxz + " dy=" + dy);
        }

        // NoSlow
        boolean usingItem = p.isHandRaised();
        boolean inWeb = mFeet == Material.COBWEB;
        if ((usingItem || p.isSneaking() || inWeb) && dxz > 0.28 && !p.isSwimming() && !p.isInWater() && !isLiquid(mFeet)) {
            plugin.onViolation(p.getUniqueId(), "NoSlow", dxz * 3.5, "usingItem=" + usingItem + " sneak=" + p.isSneaking() + " web=" + inWeb);
        }

        // InventoryMove
        if (p.getOpenInventory().getType() != InventoryType.CRAFTING && dxz > 0.18) {
            plugin.onViolation(p.getUniqueId(), "InventoryMove", dxz * 3.0, "dxz=" + dxz + " inv=" + p.getOpenInventory().getType());
        }

        // Stamped after all move checks so onDamage measures the time since this update.
        st.lastMoveNanos = now;
        st.lastLocation = to.clone();
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player p)) {
            return;
        }
        if (!plugin.checksEnabled() || skip(p)) {
            return;
        }
        UUID id = p.getUniqueId();
        State st = states.computeIfAbsent(id, k -> new State());
        long now = System.nanoTime();

        // Critical
        if (event.isCritical() && p.isOnGround() && p.getFallDistance() <= 0 && !p.isInWater()) {
            plugin.onViolation(id, "Criticals", 1.8, "groundCritical");
        }

        // TriggerBot: attack almost immediately after the last move/look update
        long deltaLookAttack = now - st.lastMoveNanos;
        // An attack less than 8 ms after the last move event is taken as reacting too quickly.
        if (deltaLookAttack < 8_000_000L) {
            plugin.onViolation(id, "TriggerBot", 1.4, "lookToAttackMs=" + (deltaLookAttack / 1_000_000.0));
        }

        // WTap (sprint-reset pattern)
        if (st.lastSprintState != p.isSprinting() && (now - st.lastHitNanos) < 180_000_000L) {
            st.wtapPattern++;
            if (st.wtapPattern > 6) {
                plugin.onViolation(id, "WTap", st.wtapPattern / 3.0, "pattern=" + st.wtapPattern);
            }
        } else if (st.wtapPattern > 0) {
            st.wtapPattern--;
        }
        st.lastSprintState = p.isSprinting();

        // MultiAura (rapid multi-target hits)
        if ((now - st.lastHitNanos) < 90_000_000L && event.getEntity().getEntityId() != st.lastVictimId) {
            plugin.onViolation(id, "MultiAura", 2.6, "multiTargetDeltaMs=" + ((now - st.lastHitNanos) / 1_000_000.0));
        }

        // HitboxExpansion heuristic (distance too wide for player hit)
        st.lastHitNanos = now;
        st.lastVictimId = event.getEntity().getEntityId();
        Entity victim = event.getEntity();
        // Measured from the eye to a point 0.9 above the victim's location; e.g. 3.6 blocks
        // reports (3.6 - 3.35) * 8 = 2.0.
        double dist = p.getEyeLocation().distance(victim.getLocation().add(0, 0.9, 0));
        if (dist > 3.35) {
            plugin.onViolation(id, "HitboxExpansion", (dist - 3.35) * 8.0, "hitDist=" + dist);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player p = event.getPlayer();
        if (!plugin.checksEnabled() || skip(p)) {
            return;
        }
        State st = states.computeIfAbsent(p.getUniqueId(), k -> new State());
        long now = System.nanoTime();
        // Both branches below require lastPlaceNanos from a previous placement; the first
        // placement compares against zero.
        long delta = now - st.lastPlaceNanos;
        if (delta > 0 && delta < 45_000_000L) {
            // Placements under 45 ms apart add one to the buffer and slower ones remove one,
            // floored at zero; the eighth net fast placement reports 8 / 3.
            int placeBuffer = st.buffers.compute("fastPlace", (k, v) -> (v == null ? 0 : v) + 1);
            if (placeBuffer > 7) {
                plugin.onViolation(p.getUniqueId(), "FastPlace", placeBuffer / 3.0, "placeDeltaMs=" + (delta / 1_000_000.0) + " buf=" + placeBuffer);
            }
        } else {
            st.buffers.put("fastPlace", Math.max(0, st.buffers.getOrDefault("fastPlace", 0) - 1));
        }

        // Distance from the eye to the centre of the placed block.
        if (p.getEyeLocation().distance(event.getBlockPlaced().getLocation().add(0.5, 0.5, 0.5)) > 6.1) {
            plugin.onViolation(p.getUniqueId(), "BlockReach", 3.0, "placeReachTooFar");
        }

        // Placing against an air block while not flying.
        if (event.getBlockAgainst().getType() == Material.AIR && !p.isFlying()) {
            plugin.onViolation(p.getUniqueId(), "AirPlace", 2.0, "againstAir=true");
        }
        st.lastPlaceNanos = now;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player p = event.getPlayer();
        if (!plugin.checksEnabled() || skip(p)) {
            return;
        }
        State st = states.computeIfAbsent(p.getUniqueId(), k -> new State());
        long now = System.nanoTime();

        // Breaks are counted until one arrives more than a second after the window start; only
        // then is the total judged and the window reset, so a count of 41 reports 41 / 6, about
        // 6.8.
        st.breakCountWindow++;
        if ((now - st.breakWindowStart) > 1_000_000_000L) {
            if (st.breakCountWindow > 40) {
                plugin.onViolation(p.getUniqueId(), "Nuker", st.breakCountWindow / 6.0, "blocksPerSec=" + st.breakCountWindow);
            }
            st.breakCountWindow = 0;
            st.breakWindowStart = now;
        }

        // GhostHand: break block without direct line-of-sight
        Block targetBlock = event.getBlock();
        Vector eye = p.getEyeLocation().toVector();
        Vector target = targetBlock.getLocation().add(0.5, 0.5, 0.5).toVector();
        Vector dir = target.clone().subtract(eye);
        double dist = dir.length();
        // Skips the ray trace when the eye is within 0.1 of the block centre, where the direction
        // could not be normalised.
        if (dist > 0.1) {
            // The ray ignores fluids and passable blocks and stops at the target's distance, so it
            // either hits the target or something in front of it.
            RayTraceResult result = p.getWorld().rayTraceBlocks(p.getEyeLocation(), dir.normalize(), dist, FluidCollisionMode.NEVER, true);
            if (result != null && result.getHitBlock() != null) {
                Block hit = result.getHitBlock();
                if (!hit.equals(targetBlock)) {
                    double distToHit = hit.getLocation().distance(targetBlock.getLocation());
                    // Only a blocking block more than 1.8 from the target grows the buffer;
                    // hitting the target, a nearby block or nothing shrinks it, floored at zero,
                    // and the third net miss reports 3 / 2.
                    if (distToHit > 1.8) {
                        int ghostBuffer = st.buffers.compute("ghostHand", (k, v) -> (v == null ? 0 : v) + 1);
                        if (ghostBuffer > 2) {
                            plugin.onViolation(p.getUniqueId(), "GhostHand", ghostBuffer / 2.0, "noLineOfSight clipped=" + hit.getType());
                        }
                    } else {
                        st.buffers.put("ghostHand", Math.max(0, st.buffers.getOrDefault("ghostHand", 0) - 1));
                    }
                } else {
                    st.buffers.put("ghostHand", Math.max(0, st.buffers.getOrDefault("ghostHand", 0) - 1));
                }
            } else {
                st.buffers.put("ghostHand", Math.max(0, st.buffers.getOrDefault("ghostHand", 0) - 1));
            }
        }
        st.lastBreakNanos = now;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
    }

    /**
     * Records the consume time for every player, without the enabled or exemption checks the other
     * handlers apply.
     */
    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        State st = states.computeIfAbsent(event.getPlayer().getUniqueId(), k -> new State());
        st.lastConsumeNanos = System.nanoTime();
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) {
            return;
        }
        if (!plugin.checksEnabled() || skip(p)) {
            return;
        }
        State st = states.computeIfAbsent(p.getUniqueId(), k -> new State());
        long now = System.nanoTime();

        // AutoTotem heuristic: repeated off-hand clicks in quick succession. The off-hand is raw
        // slot 45 of the player's own inventory view; in a container view that slot is another.
        if (event.getRawSlot() == 45 && p.getOpenInventory().getType() == InventoryType.CRAFTING) {
            // The first off-hand click only sets the timestamp; a second within 120 ms reports a
            // fixed 2.5.
            if (st.lastOffhandSwapNanos > 0 && (now - st.lastOffhandSwapNanos) < 120_000_000L) {
                plugin.onViolation(p.getUniqueId(), "AutoTotem", 2.5, "offhandSwapDeltaMs=" + ((now - st.lastOffhandSwapNanos) / 1_000_000.0));
            }
            st.lastOffhandSwapNanos = now;
        }
    }

    /**
     * Not filtered on cancellation, so the player's State is always removed on quit.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        states.remove(event.getPlayer().getUniqueId());
    }

    private static boolean isLadderLike(Material m) {
        return m == Material.LADDER || m == Material.VINE || m == Material.SCAFFOLDING;
    }

    /**
     * Also counts water plants and bubble columns as liquid, so moving through them is treated
     * like moving through water.
     */
    private static boolean isLiquid(Material m) {
        return m == Material.WATER || m == Material.LAVA || m == Material.KELP || m == Material.KELP_PLANT || m == Material.SEAGRASS || m == Material.TALL_SEAGRASS || m == Material.BUBBLE_COLUMN;
    }

    /**
     * Creative and spectator players and holders of aegis.bypass are exempt from every guarded
     * check.
     */
    private static boolean skip(Player p) {
        return p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR || p.hasPermission("aegis.bypass");
    }

    /**
     * Mutable per-player memory; numeric fields start at zero, the boolean at false and the
     * location at null.
     */
    private static final class State {
        private Location lastLocation;
        private long lastMoveNanos;
        private long lastHitNanos;
        private long lastPlaceNanos;
        private long lastBreakNanos;
        private long lastUseNanos;
        private long lastConsumeNanos;
        private long lastOffhandSwapNanos;

        private long breakWindowStart;
        private int breakCountWindow;

        private int lastVictimId;
        private int wtapPattern;
        private boolean lastSprintState;

        private int glideTicks;
        private int spiderTicks;

        /**
         * Named counters, currently "fastPlace" and "ghostHand", kept from going below zero by
         * their handlers.
         */
        private final Map<String, Integer> buffers = new HashMap<>();
    }
}
