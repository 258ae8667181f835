/*
 * Immutable settings tree: a top-level record with nested records for movement, combat, packet,
 * punishment and webhook settings. defaults() builds the built-in values positionally, so its
 * argument order must match each record's component order. Other code reads the values through the
 * generated accessors.
 */
package ac.aegis.anticheat.paper;

public record AegisConfig(
        int maxFlagsBeforeBan,
        String banMessage,
        String punishAction,
        boolean startEnabled,
        double flagDecayPerSecond,
        MovementChecks movement,
        CombatChecks combat,
        PacketChecks packet,
        PunishSettings punish,
        WebhookSettings webhook
) {
    /**
     * Default values: a ban after 10 flags with action "ban", checks on at start, flags decaying
     * 0.35 per second, and the webhook off with empty URL and avatar.
     */
    public static AegisConfig defaults() {
        return new AegisConfig(
                10,
                "Unfair advantage detected by Aegis.",
                "ban",
                true,
                0.35,
                new MovementChecks(true, true, true, 0.08, 0.82, 0.62),
                new CombatChecks(true, true, true, 3.2, 18.5, 14.0),
                new PacketChecks(true, true, true, true, true, true, 0.07, 3.15, 16.5, 13.0),
                new PunishSettings(true, true, "Fly,Speed,Reach,Scaffold,KillAura", true, "No cheating."),
                new WebhookSettings(false, "", "AegisAC", "", true, true)
        );
    }

    public record MovementChecks(
            boolean flyEnabled,
            boolean speedEnabled,
            boolean noFallEnabled,
            double flyTolerance,
            double speedMaxBlocksPerTick,
            double noFallMinDistance
    ) {
    }

    public record CombatChecks(
            boolean reachEnabled,
            boolean aimEnabled,
            boolean autoclickerEnabled,
            double maxReach,
            double maxCps,
            double aimDuplicateRate
    ) {
    }

    /**
     * Has its own enabled switch plus fly, reach, click-rate and aim thresholds separate from the
     * movement and combat ones.
     */
    public record PacketChecks(
            boolean enabled,
            boolean flyEnabled,
            boolean reachEnabled,
            boolean autoclickerEnabled,
            boolean killauraEnabled,
            boolean scaffoldEnabled,
            double flyTolerance,
            double maxReach,
            double maxCps,
            double aimDuplicateRate
    ) {
    }

    public record PunishSettings(
            boolean setbackEnabled,
            boolean setbackOnlyInCombat,
            String setbackChecksCsv,
            boolean kickOnHighSeverity,
            String kickMessage
    ) {
    }

    /**
     * Webhook target and identity plus two switches for notifying on each flag and including
     * detail text.
     */
    public record WebhookSettings(
            boolean enabled,
            String url,
            String username,
            String avatarUrl,
            boolean notifyOnFlag,
            boolean includeDetails
    ) {
    }
}
