// Stand-in for the Bukkit API: anyone who can send commands and receive messages.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String node);

    boolean isOp();
}
