// Stand-in for the Bukkit API: the server (players, worlds, plugins, services, scheduler, output).
package org.bukkit;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final SimplePluginManager pluginManager = new SimplePluginManager(this, commandMap);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(String message) {
            print("[console] " + ChatColor.stripColor(message));
        }

        public boolean hasPermission(String node) {
            return true;
        }

        public boolean isOp() {
            return true;
        }
    };

    public Server(PrintStream out) {
        this.out = out;
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    public SimplePluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        // Bukkit returns null for a world name that is not loaded; this stub creates the world on
        // first request.
        return worlds.computeIfAbsent(name, World::new);
    }

    /**
     * This is always the offline-mode UUID, even where an online-mode server would use the
     * account's UUID.
     */
    private static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // Every player that ever joined stays known; a new name gets an offline player object.
    public Player getOrCreatePlayer(String name) {
        Player known = findPlayer(name, false);
        return known != null ? known : players.computeIfAbsent(offlineUUID(name), id -> new Player(name, id, getWorld("world")));
    }

    private Player findPlayer(String name, boolean online) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name) && (!online || p.isOnline()))
                .findFirst().orElse(null);
    }

    public Player getPlayer(UUID id) {
        Player p = players.get(id);
        return p != null && p.isOnline() ? p : null;
    }

    public Player getPlayerExact(String name) {
        return findPlayer(name, true);
    }

    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        // Bukkit picks the prefix match whose name is closest in length; this stub takes the first
        // match found, in no set order.
        return exact != null ? exact : getOnlinePlayers().stream()
                .filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase())).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = findPlayer(name, false);
        UUID id = offlineUUID(name);
        // For an unknown name Bukkit returns a full OfflinePlayer; here it is a bare object
        // holding only the UUID.
        return known != null ? known : () -> id;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player known = players.get(id);
        return known != null ? known : () -> id;
    }
}
