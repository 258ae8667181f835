/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.java.JavaPlugin;

/** Tasks wait until the server's main thread runs them, after each line it reads. */
public class BukkitScheduler {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /**
     * Unlike Bukkit's, this returns no BukkitTask, so a scheduled task cannot be cancelled.
     */
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    /** Called on the main thread. */
    public void runPendingTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
