/*
 * Opens the sender's own listings menu. It refuses senders that are not players and players
 * standing in a blacklisted world. Every path returns true, so help is never printed from here.
 */
package xyz.obvodex.marketplace.commands;

import org.bukkit.entity.Player;

import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.MyListingsMenu;
import xyz.obvodex.marketplace.util.Helper;

public class CommandMy extends ISubCommand {
    @Override
    public boolean onCommand(String[] args) {
        if(!(sender instanceof Player)) {
            Helper.sendMessage(sender, "&cThis command is only for players");
            return true;
        }

        if(Helper.isBlacklisted(((Player) sender).getWorld())) {
            Helper.sendMessage(sender, ConfigManager.getStringColored("misc.blacklisted_world"));
            return true;
        }

        MyListingsMenu menu = new MyListingsMenu();

        menu.open((Player) sender);

        return true;
    }

    @Override
    public String getName() {
        return "my";
    }
}
