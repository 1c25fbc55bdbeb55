// Stand-in for the Bukkit API: a place in a world (here: where a player stands).
package org.bukkit;

public class Location {
    final World world;
    final String holder;

    public Location(World world, String holder) {
        this.world = world;
        this.holder = holder;
    }
}
