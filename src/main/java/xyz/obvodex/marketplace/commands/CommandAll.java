/*
 * Handles the all-listings command. A configured permission of "none" lets every sender through;
 * otherwise the sender needs that permission. Allowed players get the all-listings view,
 * non-players get an error, and senders without permission get the configured no-permission
 * message.
 */
package xyz.obvodex.marketplace.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import xyz.obvodex.marketplace.api.MarketPlaceAPI;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.util.Helper;

public class CommandAll implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String allPermission = ConfigManager.getString("command.marketall.permission");

        if(allPermission.equals("none") || sender.hasPermission(allPermission)) {
            if(sender instanceof Player)
                MarketPlaceAPI.openAllListings((Player) sender);
            else
                Helper.sendMessage(sender, "&cYou must be a player to use this command!");
        }
        else
            Helper.sendMessage(sender, ConfigManager.getString("commands.nopermission"));

        // Returning true on every path keeps Bukkit from printing the command's usage text.
        return true;
    }
}
