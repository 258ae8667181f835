/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.command;

import java.util.List;

public interface TabExecutor extends CommandExecutor {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
