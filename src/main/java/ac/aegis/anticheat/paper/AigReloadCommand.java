/*
 * Reloads the settings on command: senders with aegis.reload get the config reread from disk, and
 * everyone else is refused.
 */
package ac.aegis.anticheat.paper;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class AigReloadCommand implements CommandExecutor {
    private final AegisPlugin plugin;

    public AigReloadCommand(AegisPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("aegis.reload")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        // Reloading also resets the checks-enabled switch to its configured start value.
        plugin.reloadAegisConfig();
        sender.sendMessage(ChatColor.GREEN + "Aegis config reloaded.");
        return true;
    }
}
