/*
 * Prints help. When the argument names or aliases an enabled subcommand the sender may use, only
 * that subcommand's help is shown. Otherwise operators first see the plugin, server and economy
 * details, and then every sender gets help for each subcommand they can use.
 */
package xyz.obvodex.marketplace.commands;

import org.bukkit.Bukkit;

import xyz.obvodex.marketplace.MarketPlace;

public class CommandHelp extends ISubCommand {
    @Override
    public boolean onCommand(String[] args) {
        if(args.length != 0) {
            // reference must already point to the CommandMain, which assigns it just before
            // dispatch.
            for(ISubCommand command : reference.subCommands)
                if(command.isNameOrAlias(args[0]) && command.hasPermission(sender) && command.isEnabled()) {
                    command.printHelp(sender);
                    return true;
                }
        }

        if(sender.isOp()) {
            sendMessage(sender, "MarketPlace version: " + MarketPlace.getInstance().getDescription().getVersion());
            sendMessage(sender, "Server: " + Bukkit.getVersion() + " -- " + Bukkit.getBukkitVersion());
            sendMessage(sender, "Using economy: " + MarketPlace.getInstance().economy.getName());
        }

        reference.printHelp(sender);

        return true;
    }

    @Override
    public String getName() {
        return "help";
    }
}
