// Stand-in for PlaceholderAPI: an expansion filling %<identifier>_<params>% placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String onPlaceholderRequest(Player player, String params);

    /**
     * PlaceholderAPI's register returns a boolean; this stub's returns nothing.
     */
    public void register() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPI api) api.registerExpansion(this);
    }
}
