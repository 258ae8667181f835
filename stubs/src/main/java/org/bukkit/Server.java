/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * One world, the players that joined it, the plugin manager, the scheduler and the ban list. What
 * a server shows goes through print, colour codes left out.
 */
public class Server {
    private final File pluginsFolder;
    private final PrintStream out;
    private final World world = new World();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final BanList banList = new BanList();

    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public World getWorld() {
        return world;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public BanList getBanList(BanList.Type type) {
        return banList;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        String name = knownNames.get(id);
        return () -> name;
    }

    /** Adds a player to the world and fires PlayerJoinEvent. */
    public void join(Player player) {
        players.put(player.getUniqueId(), player);
        knownNames.put(player.getUniqueId(), player.getName());
        world.getEntities().add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Fires PlayerQuitEvent and takes the player out of the world. */
    public void quit(Player player) {
        if (players.containsKey(player.getUniqueId())) {
            print(player.getName() + " left");
            pluginManager.callEvent(new PlayerQuitEvent(player));
            players.remove(player.getUniqueId());
            world.getEntities().remove(player);
        }
    }

    public void print(String line) {
        out.println(line.replaceAll("\u00a7.", ""));
    }
}
