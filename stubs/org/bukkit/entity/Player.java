// Stand-in for the Bukkit API: an online (or known offline-mode) player.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender, OfflinePlayer, InventoryHolder {
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;
    private volatile boolean online;
    private volatile World world;
    private volatile Inventory openInventory;

    public Player(String name, UUID uuid, World world) {
        this.name = name;
        this.uuid = uuid;
        this.world = world;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase());
        return set != null ? set : op;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    /**
     * Bukkit sends the text to the player's client, but this stub prints it to the server output
     * with the name in front and colors stripped, and drops it while offline.
     */
    public void sendMessage(String message) {
        if (!online) return;
        for (String line : message.split("\n")) {
            Bukkit.getServer().print("[" + name + "] " + ChatColor.stripColor(line));
        }
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public Location getLocation() {
        return new Location(world, name);
    }

    /**
     * Fixed locale, unlike Bukkit, which reports the client's own setting.
     */
    public String getLocale() {
        return "en_us";
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand() {
        return inventory.getItemInHand();
    }

    public void setItemInHand(ItemStack item) {
        inventory.setItemInHand(item);
    }

    /**
     * Gives null when nothing is open, whereas Bukkit's getOpenInventory always returns a view,
     * the player's own inventory when none is open.
     */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
    }

    public void closeInventory() {
        Inventory old = openInventory;
        openInventory = null;
        if (old != null) Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, old));
    }
}
