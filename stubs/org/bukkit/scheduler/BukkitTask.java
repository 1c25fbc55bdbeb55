// Stand-in for the Bukkit API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Offers only getTaskId, not Bukkit's cancel, getOwner or isSync.
 */
public class BukkitTask {
    final int id;
    final Plugin plugin;
    final Runnable runnable;
    final boolean async;
    final long period;
    long next;
    long order;
    volatile boolean cancelled;

    BukkitTask(int id, Plugin plugin, Runnable runnable, boolean async, long period) {
        this.id = id;
        this.plugin = plugin;
        this.runnable = runnable;
        this.async = async;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }
}
