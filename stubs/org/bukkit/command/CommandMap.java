// Stand-in for the Bukkit API: where commands are registered by label and alias.
package org.bukkit.command;

public interface CommandMap {
    void register(String fallbackPrefix, Command command);
}
