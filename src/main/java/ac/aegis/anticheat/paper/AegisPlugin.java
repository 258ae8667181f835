/*
 * Runs the anticheat on the server: it loads settings, registers the two commands and three event
 * listeners, and starts packet ingestion. Checks report to onViolation, which keeps a decaying
 * point total per player in flags. Each report first subtracts decay for the time since that
 * player's last report, then adds a weight built from the check name and severity. It then sends a
 * webhook notice and may set the player back or kick them. When the total reaches the configured
 * maximum, the player is banned or kicked and the total is dropped. All settings live in one
 * snapshot object that each reload replaces whole.
 */
package ac.aegis.anticheat.paper;

import ac.aegis.anticheat.control.ControlPlane;
import ac.aegis.anticheat.paper.packet.PacketCheckEngine;
import ac.aegis.anticheat.paper.packet.PacketIngestionService;
import ac.aegis.anticheat.paper.packet.PacketPlayerState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AegisPlugin extends JavaPlugin implements ControlPlane {
    /**
     * Master switch read through checksEnabled. While it is false, onViolation ignores reports.
     * Each reload overwrites it with checks.enabled-on-start.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Per-player point totals. An entry is created on the first report, removed when the threshold
     * is reached, and cleared on disable.
     */
    private final Map<UUID, FlagState> flags = new ConcurrentHashMap<>();
    /**
     * Volatile, so a reload's new snapshot is seen by readers as one unit. It holds the defaults
     * until onEnable reads the file.
     */
    private volatile AegisConfig configValues = AegisConfig.defaults();
    /**
     * Built at field initialisation with this plugin as its control plane. It owns the per-player
     * packet state that setbacks and packetState read.
     */
    private final PacketCheckEngine packetEngine = new PacketCheckEngine(this);
    private final DiscordWebhookNotifier webhookNotifier = new DiscordWebhookNotifier();
    private PacketIngestionService ingestionService;
    /**
     * Lowercased names of the checks that may cause a setback, rebuilt from punish.setback.checks
     * on every reload. It is empty until the first reload.
     */
    private volatile Set<String> setbackChecks = Set.of();

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists yet, so the reload below always has a file
        // to read.
        saveDefaultConfig();
        reloadAegisConfig();
        registerCommands();
        getServer().getPluginManager().registerEvents(new SimpleMovementListener(this), this);
        getServer().getPluginManager().registerEvents(new CombatListener(this), this);
        getServer().getPluginManager().registerEvents(new AdvancedCheckListener(this), this);
        // Ingestion is created and started last, after settings are loaded and the listeners are
        // registered.
        ingestionService = new PacketIngestionService(this, packetEngine);
        ingestionService.start();
        getLogger().info("Aegis enabled for Paper 1.21.5.");
    }

    @Override
    public void onDisable() {
        // Null if onEnable stopped before ingestion was created.
        if (ingestionService != null) {
            ingestionService.stop();
        }
        // Point totals are not kept across a disable.
        flags.clear();
    }

    @Override
    public boolean checksEnabled() {
        return enabled.get();
    }

    @Override
    public void onViolation(UUID playerId, String checkName, double severity, String details) {
        if (!enabled.get()) {
            return;
        }
        // Decay example: with 5.0 points, 4 s since the last report and a decay of 0.35/s, the
        // total drops to 5.0 - 1.4 = 3.6. It never goes below zero. A new FlagState is stamped
        // with the current time, so a first report decays nothing.
        long nowNanos = System.nanoTime();
        FlagState state = flags.computeIfAbsent(playerId, k -> new FlagState(nowNanos));
        double elapsedSec = Math.max(0.0, (nowNanos - state.lastUpdateNanos) / 1_000_000_000.0);
        state.points = Math.max(0.0, state.points - (configValues.flagDecayPerSecond() * elapsedSec));
        state.lastUpdateNanos = nowNanos;

        // Example: Fly with severity 12 adds 2.0 + 1.2 = 3.2, so 3.6 becomes 6.8.
        double added = weightFor(checkName, severity);
        state.points += added;
        getLogger().info("flag player=" + playerId + " check=" + checkName + " sev=" + severity + " +=" + added + " total=" + state.points + " " + details);
        // Notice and punish actions run on every report, before the threshold test. A report that
        // crosses the threshold therefore can also cause a setback or kick.
        notifyFlag(playerId, checkName, severity, details, state.points);
        applyPunishActions(playerId, checkName, severity);

        // The default maximum is 10 points. On reaching it, the entry is removed, so the next
        // report starts from zero.
        if (state.points >= configValues.maxFlagsBeforeBan()) {
            punishThresholdReached(playerId, state.points);
            flags.remove(playerId);
        }
    }

    public void setChecksEnabled(boolean value) {
        enabled.set(value);
    }

    public void reloadAegisConfig() {
        reloadConfig();
        // Clamped so the threshold is at least 1 and decay is never negative.
        int maxFlags = Math.max(1, getConfig().getInt("flags.max-before-ban", 10));
        double decayPerSecond = Math.max(0.0, getConfig().getDouble("flags.decay-per-second", 0.35));
        String banMessage = getConfig().getString("ban.message", "Unfair advantage detected by Aegis.");
        String punishAction = getConfig().getString("punish.action", "ban");
        boolean startEnabled = getConfig().getBoolean("checks.enabled-on-start", true);

        AegisConfig.MovementChecks movement = new AegisConfig.MovementChecks(
                getConfig().getBoolean("checks.movement.fly.enabled", true),
                getConfig().getBoolean("checks.movement.speed.enabled", true),
                getConfig().getBoolean("checks.movement.nofall.enabled", true),
                getConfig().getDouble("checks.movement.fly.tolerance", 0.08),
                getConfig().getDouble("checks.movement.speed.max-horizontal-bpt", 0.82),
                getConfig().getDouble("checks.movement.nofall.min-distance", 3.0)
        );

        AegisConfig.CombatChecks combat = new AegisConfig.CombatChecks(
                getConfig().getBoolean("checks.combat.reach.enabled", true),
                getConfig().getBoolean("checks.combat.aim.enabled", true),
                getConfig().getBoolean("checks.combat.autoclicker.enabled", true),
                getConfig().getDouble("checks.combat.reach.max-distance", 3.2),
                getConfig().getDouble("checks.combat.autoclicker.max-cps", 18.5),
                getConfig().getDouble("checks.combat.aim.max-duplicate-rate", 14.0)
        );

        AegisConfig.PacketChecks packet = new AegisConfig.PacketChecks(
                getConfig().getBoolean("checks.packet.enabled", true),
                getConfig().getBoolean("checks.packet.fly.enabled", true),
                getConfig().getBoolean("checks.packet.reach.enabled", true),
                getConfig().getBoolean("checks.packet.autoclicker.enabled", true),
                getConfig().getBoolean("checks.packet.killaura.enabled", true),
                getConfig().getBoolean("checks.packet.scaffold.enabled", true),
                getConfig().getDouble("checks.packet.fly.tolerance", 0.07),
                getConfig().getDouble("checks.packet.reach.max-distance", 3.15),
                getConfig().getDouble("checks.packet.autoclicker.max-cps", 16.5),
                getConfig().getDouble("checks.packet.killaura.max-duplicate-rate", 13.0)
        );
        AegisConfig.PunishSettings punish = new AegisConfig.PunishSettings(
                getConfig().getBoolean("punish.setback.enabled", true),
                getConfig().getBoolean("punish.setback.only-in-combat", true),
                getConfig().getString("punish.setback.checks", "Fly,Speed,Reach,Scaffold,KillAura"),
                getConfig().getBoolean("punish.kick-on-high-severity.enabled", true),
                getConfig().getString("punish.kick-on-high-severity.message", "No cheating.")
        );
        AegisConfig.WebhookSettings webhook = new AegisConfig.WebhookSettings(
                getConfig().getBoolean("webhook.enabled", false),
                getConfig().getString("webhook.url", ""),
                getConfig().getString("webhook.username", "AegisAC"),
                getConfig().getString("webhook.avatar-url", ""),
                getConfig().getBoolean("webhook.notify-on-flag", true),
                getConfig().getBoolean("webhook.include-details", true)
        );

        // The whole settings snapshot is swapped in one assignment, so readers never see half of a
        // reload.
        this.configValues = new AegisConfig(maxFlags, banMessage, punishAction, startEnabled, decayPerSecond, movement, combat, packet, punish, webhook);
        this.setbackChecks = parseChecks(punish.setbackChecksCsv());
        // This overrides any runtime toggle made with setChecksEnabled.
        this.enabled.set(startEnabled);
    }

    public AegisConfig configValues() {
        return configValues;
    }

    private void registerCommands() {
        PluginCommand aegis = getCommand("aegis");
        PluginCommand aigreload = getCommand("aigreload");
        // getCommand returns null when the command is not declared in the plugin descriptor. In
        // that case registration is skipped.
        if (aegis != null) {
            aegis.setExecutor(new AegisCommand(this));
        }
        if (aigreload != null) {
            aigreload.setExecutor(new AigReloadCommand(this));
        }
    }

    /**
     * Returns the stored total without applying decay, so it can be higher than what the next
     * report would start from.
     */
    public double playerFlagPoints(UUID id) {
        FlagState st = flags.get(id);
        return st == null ? 0.0 : st.points;
    }

    public PacketPlayerState packetState(UUID id) {
        return packetEngine.state(id);
    }

    private double weightFor(String checkName, double severity) {
        // Matching ignores case. Names not listed, such as KillAura or Scaffold, get a base of
        // 1.0.
        double base = switch (checkName.toLowerCase()) {
            case "fly", "reach", "phase" -> 2.0;
            case "speed", "nofall", "aim" -> 1.6;
            case "autoclicker", "velocity", "timer" -> 1.2;
            default -> 1.0;
        };
        // The severity bonus is severity / 10, clamped to 0 to 4. Severity 50 or more adds the
        // full 4.0, and a negative severity adds nothing.
        return base + Math.min(4.0, Math.max(0.0, severity * 0.1));
    }

    /**
     * Points and the time of the last decay for one player.
     */
    private static final class FlagState {
        private double points;
        private long lastUpdateNanos;

        private FlagState(long now) {
            this.lastUpdateNanos = now;
        }
    }

    private void applyPunishActions(UUID playerId, String checkName, double severity) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return;
        }

        AegisConfig.PunishSettings punish = configValues.punish();
        // Check names are lowercased here because setbackChecks holds lowercased names.
        if (punish.setbackEnabled() && setbackChecks.contains(checkName.toLowerCase())) {
            PacketPlayerState st = packetEngine.state(playerId);
            // In combat means the last entity-use packet was under 1.5 s ago. Without packet
            // state, the player counts as not in combat.
            boolean inCombat = st != null && (System.nanoTime() - st.lastUseEntityNanos) < 1_500_000_000L;
            if (!punish.setbackOnlyInCombat() || inCombat) {
                performSetback(player);
            }
        }

        // The kick cut-off of severity 15 is fixed in code, not read from the config.
        if (punish.kickOnHighSeverity() && severity >= 15.0) {
            player.kickPlayer(punish.kickMessage());
        }
    }

    private void punishThresholdReached(UUID playerId, double points) {
        String message = configValues.banMessage();
        // The action is trimmed and lowercased. Any value other than "kick", including a null or
        // unknown one, leads to the ban branch.
        String action = configValues.punishAction() == null ? "ban" : configValues.punishAction().trim().toLowerCase();
        // Null for a player the server has never seen. The name ban and the notice both use this
        // value.
        String name = Bukkit.getOfflinePlayer(playerId).getName();
        if ("kick".equals(action)) {
            Player online = Bukkit.getPlayer(playerId);
            if (online != null) {
                online.kickPlayer(message);
            }
        } else {
            // A null expiry makes the name ban permanent. An online player is then kicked with the
            // same message.
            Bukkit.getBanList(BanList.Type.NAME).addBan(name, message, null, "Aegis");
            Player online = Bukkit.getPlayer(playerId);
            if (online != null) {
                online.kickPlayer(message);
            }
        }

        // The punishment notice is sent whether or not notify-on-flag is set.
        webhookNotifier.send(configValues.webhook(), "Aegis Punishment",
                "Player: " + (name != null ? name : playerId) + "\nAction: " + action.toUpperCase() +
                        "\nPoints: " + String.format("%.2f", points));
    }

    private void notifyFlag(UUID playerId, String checkName, double severity, String details, double points) {
        AegisConfig.WebhookSettings webhook = configValues.webhook();
        // Flag notices are sent only when notify-on-flag is set.
        if (!webhook.notifyOnFlag()) {
            return;
        }
        String name = Bukkit.getOfflinePlayer(playerId).getName();
        String body = "Player: " + (name != null ? name : playerId) +
                "\nCheck: " + checkName +
                "\nSeverity: " + String.format("%.2f", severity) +
                "\nPoints: " + String.format("%.2f", points);
        if (webhook.includeDetails()) {
            body += "\nDetails: " + details;
        }
        webhookNotifier.send(webhook, "Aegis Flag", body);
    }

    private void performSetback(Player player) {
        PacketPlayerState st = packetEngine.state(player.getUniqueId());
        if (st == null) {
            return;
        }
        // Only the last ground location kept by the packet engine is used. Without one, or when it
        // is in a different world, no teleport happens.
        Location back = st.lastGroundLocation;
        if (back != null && back.getWorld() == player.getWorld()) {
            // The teleport is scheduled as a server task instead of running inside the report.
            Bukkit.getScheduler().runTask(this, () -> player.teleport(back));
        }
    }

    /**
     * Example: "Fly, Speed,,Reach" gives {fly, speed, reach}. Blank entries are dropped and
     * duplicates collapse.
     */
    private static Set<String> parseChecks(String csv) {
        Set<String> out = new HashSet<>();
        Arrays.stream(csv.split(","))
                .map(String::trim)
                .map(String::toLowerCase)
                .filter(s -> !s.isEmpty())
                .forEach(out::add);
        return out;
    }
}
