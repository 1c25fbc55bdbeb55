// Stand-in for TaskChain (co.aikar.taskchain): chains whose steps run on the Bukkit scheduler.
package co.aikar.taskchain;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class BukkitTaskChainFactory {
    public static TaskChainFactory create(Plugin plugin) {
        return new TaskChainFactory(
                task -> {
                    if (Bukkit.isPrimaryThread()) task.run();
                    else Bukkit.getScheduler().runTask(plugin, task);
                },
                task -> {
                    if (Bukkit.isPrimaryThread()) Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
                    else task.run();
                });
    }
}
