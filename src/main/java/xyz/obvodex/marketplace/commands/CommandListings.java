package xyz.obvodex.marketplace.commands;

import org.bukkit.entity.Player;

import xyz.obvodex.marketplace.menu.InspectMenu;
import xyz.obvodex.marketplace.util.Helper;

public class CommandListings extends ISubCommand {
    @Override
    public boolean onCommand(String[] args) {
        Player player;
        String nameOfPlayer;

        // The target name is required and passed on as typed; it is not checked against online
        // players before the menu opens.
        if(args.length < 1) return false;
        if(!(sender instanceof Player)) {
            Helper.sendMessage(sender, "&cThis command is for players");
            return true;
        }

        player = (Player) sender;
        nameOfPlayer = args[0];

        new InspectMenu(nameOfPlayer).open(player);

        return true;
    }

    @Override
    public String getName() {
        return "listings";
    }
}
