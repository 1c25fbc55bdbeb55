// Stand-in for the Bukkit API: item flags.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
