/*
 * Serves the /aegis admin command and its tab completion, both requiring the aegis.admin
 * permission. onCommand picks a subcommand case-insensitively from the first argument and acts on
 * the plugin: toggling checks, reloading config, printing status, a player's flag points or the
 * check list. No argument, "help" or an unknown word shows the help menu, and every path returns
 * true, so Bukkit never prints its own usage text. Tab completion suggests subcommands for the
 * first argument and online player names after "flags".
 */
package ac.aegis.anticheat.paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public final class AegisCommand implements TabExecutor {
    private final AegisPlugin plugin;

    public AegisCommand(AegisPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders without aegis.admin get only a message; returning true still counts the command
        // as handled.
        if (!sender.hasPermission("aegis.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }

        // Если команда пустая или запрошена помощь
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelpMenu(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "enable" -> {
                plugin.setChecksEnabled(true);
                sender.sendMessage(ChatColor.GREEN + "Aegis checks enabled.");
            }
            case "disable" -> {
                plugin.setChecksEnabled(false);
                sender.sendMessage(ChatColor.RED + "Aegis checks disabled.");
            }
            case "reload" -> {
                plugin.reloadAegisConfig();
                sender.sendMessage(ChatColor.GREEN + "Aegis config reloaded.");
            }
            // Reads configValues at call time, so values shown after a reload are the reloaded
            // ones.
            case "status" -> sender.sendMessage(ChatColor.AQUA + "enabled=" + plugin.checksEnabled()
                    + ", maxFlagsBeforeBan=" + plugin.configValues().maxFlagsBeforeBan()
                    + ", action=" + plugin.configValues().punishAction()
                    + ", webhook=" + plugin.configValues().webhook().enabled());
            case "flags" -> {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis flags <player>");
                    return true;
                }
                // Exact, online-only name lookup; offline or misspelled names report not found.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                sender.sendMessage(ChatColor.AQUA + "Flag points for " + target.getName() + ": " + plugin.playerFlagPoints(target.getUniqueId()));
            }
            case "checks" -> {
                AegisConfig c = plugin.configValues();
                // The check names printed here are fixed text; only the last line reflects
                // configuration.
                sender.sendMessage(ChatColor.AQUA + "Movement: Fly, Jesus, Step, FastLadder, Spider, LongJump, Glide, ElytraFly, Velocity, NoSlow, LiquidWalk, InventoryMove, FastUse.");
                sender.sendMessage(ChatColor.AQUA + "Combat: Reach, HitboxExpansion, TriggerBot, WTap, Criticals, MultiAura, KillAura, Velocity-Abuse.");
                sender.sendMessage(ChatColor.AQUA + "World: FastPlace, FastBreak, Nuker, GhostHand, BlockReach, AirPlace.");
                sender.sendMessage(ChatColor.AQUA + "Packet/Timing: Timer, Blink, PacketFly, BadPackets, Desync, RotationSpoof, Freecam, Scaffold, AutoClicker.");
                sender.sendMessage(ChatColor.GRAY + "Packet module enabled=" + c.packet().enabled() + ", punish action=" + c.punishAction() + ", webhook=" + c.webhook().enabled());
            }
            // Any unrecognised subcommand falls back to the help menu.
            default -> sendHelpMenu(sender);
        }
        return true;
    }

    private void sendHelpMenu(CommandSender sender) {
        sender.sendMessage(ChatColor.DARK_AQUA + "=== " + ChatColor.AQUA + "Aegis AntiCheat" + ChatColor.DARK_AQUA + " ===");
        sender.sendMessage(ChatColor.AQUA + "/aegis enable" + ChatColor.GRAY + " - Enable all checks");
        sender.sendMessage(ChatColor.AQUA + "/aegis disable" + ChatColor.GRAY + " - Disable all checks");
        sender.sendMessage(ChatColor.AQUA + "/aegis reload" + ChatColor.GRAY + " - Reload the configuration");
        sender.sendMessage(ChatColor.AQUA + "/aegis status" + ChatColor.GRAY + " - View current anticheat status");
        sender.sendMessage(ChatColor.AQUA + "/aegis checks" + ChatColor.GRAY + " - List all active checks");
        sender.sendMessage(ChatColor.AQUA + "/aegis flags <player>" + ChatColor.GRAY + " - View a player's flag points");
        sender.sendMessage(ChatColor.DARK_AQUA + "=====================");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without permission get no suggestions at all.
        if (!sender.hasPermission("aegis.admin")) {
            return new ArrayList<>();
        }

        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // Автодополнение подкоманд
            List<String> subcommands = Arrays.asList("enable", "disable", "reload", "status", "flags", "checks", "help");
            // Subcommand names are lowercase, so lowercasing the typed prefix makes matching
            // case-insensitive, e.g. "Re" suggests "reload".
            String partialCommand = args[0].toLowerCase();
            
            completions.addAll(subcommands.stream()
                    .filter(sub -> sub.startsWith(partialCommand))
                    .collect(Collectors.toList()));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("flags")) {
            // Автодополнение ников игроков
            String partialPlayer = args[1].toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Names are compared in lowercase but added in their real case.
                if (p.getName().toLowerCase().startsWith(partialPlayer)) {
                    completions.add(p.getName());
                }
            }
        }

        // For any other argument position the list is empty.
        return completions;
    }
}
