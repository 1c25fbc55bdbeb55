// Stand-in for the Bukkit API: a world, known by name, where items can be dropped.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void dropItem(Location location, ItemStack item) {
        String at = location.holder != null ? location.holder : location.world.getName();
        Bukkit.getServer().print("[" + at + "] dropped " + item.getType() + " x" + item.getAmount());
    }
}
