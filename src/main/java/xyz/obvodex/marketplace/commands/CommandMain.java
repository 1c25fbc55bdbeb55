/*
 * Dispatches the market command to its subcommands and supplies tab completion. The constructor
 * registers a fixed list of subcommands. setAliases must run once configuration is available, to
 * fill in each subcommand's aliases, description, argument help and completion text. onCommand
 * picks the first subcommand whose name or alias matches the first argument, that is enabled and
 * that the sender may use, then hands it the sender, this dispatcher and the remaining arguments.
 */
package xyz.obvodex.marketplace.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.menu.SearchMenu;
import xyz.obvodex.marketplace.util.Helper;

public class CommandMain implements CommandExecutor, TabCompleter {
    /**
     * Dispatch and completion take the first match, so if two subcommands share an alias, the one
     * registered earlier wins. Help is also printed in this order.
     */
    protected List<ISubCommand> subCommands = new ArrayList<>();

    public CommandMain() {
        subCommands.clear();

        subCommands.add(new CommandPublish());
        subCommands.add(new CommandSearch());
        subCommands.add(new CommandMy());
        subCommands.add(new CommandListings());
        subCommands.add(new CommandPurge());
        subCommands.add(new CommandReload());
        subCommands.add(new CommandLimits());
        subCommands.add(new CommandSelect());
        subCommands.add(new CommandHelp());
        subCommands.add(new CommandCancel());
        subCommands.add(new CommandSetPin());
        subCommands.add(new CommandWallet());
        subCommands.add(new CommandMigrate());
        subCommands.add(new CommandDebug());
        subCommands.add(new CommandNBTMigrate());
    }

    public void setAliases() {
        for(ISubCommand sc : subCommands) {
            // Admin subcommands take their description from code and complete to their plain name;
            // their aliases and argument help are not read from configuration.
            if(sc instanceof AdminCommand) {
                sc.description = ((AdminCommand) sc).getDescription();
                sc.autoComplete = sc.getName();
            }
            else {
                sc.aliases = ConfigManager.getStringList("command." + sc.getName() + ".aliases");
                sc.description = ConfigManager.getString("command." + sc.getName() + ".description");
                sc.arguments = ConfigManager.getString("command." + sc.getName() + ".argumentsHelp");
                sc.autoComplete = ConfigManager.getString("command." + sc.getName() + ".autoComplete");
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equalsIgnoreCase("market")) {
            // While binary NBT storage is not in use, every sender gets the closed notice. Holders
            // of marketplace.post-migration then go on to normal dispatch.
            if(!DatabaseManager.usingBinaryNBT) {
                Helper.sendMessage(sender, "&cMarketPlace is now closed, please migrate to NBT to use it (or tell an administrator)");

                if(!sender.hasPermission("marketplace.post-migration"))
                    return true;
            }

            if(args.length > 0) {
                for(ISubCommand subCmd : subCommands) {
                    if(subCmd.isNameOrAlias(args[0]) && subCmd.hasPermission(sender) && subCmd.isEnabled()) {
                        subCmd.setSender(sender);
                        subCmd.reference = this;

                        // The subcommand sees only the arguments after its own name, so "market
                        // limits get <name>" passes ["get", "<name>"]. A false return prints that
                        // subcommand's help.
                        boolean useHelp = !subCmd.onCommand(Arrays.asList(args).subList(1, args.length).toArray(new String[0]));
                        if(useHelp)
                            subCmd.printHelp(sender);

                        return true;
                    }
                }

                // Not a valid argument, Send help
                printHelp(sender);
            }
            else {
                // With commands.skiphelp on, a bare market command opens the search menu for
                // players outside blacklisted worlds instead of listing help.
                if(ConfigManager.getBoolean("commands.skiphelp")) {
                    if(sender instanceof Player) {
                        if(Helper.isBlacklisted(((Player) sender).getWorld())) {
                            Helper.sendMessage(sender, ConfigManager.getStringColored("misc.blacklisted_world"));

                            return true;
                        }

                        new SearchMenu().open((Player) sender);
                    }
                    else Helper.sendMessage(sender, "&cThis command is only for players");
                }
                else printHelp(sender);
            }

            return true;
        }

        // Only a different command name returns false, which lets Bukkit show its usage.
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Returning null instead of an empty list lets Bukkit fall back to its default
        // completions.
        if(!ConfigManager.getBoolean("commands.autoCompleteEnabled"))
            return null;

        List<String> options = new ArrayList<>();

        if(command.getName().equalsIgnoreCase("market")) {
            if(args.length == 1) {
                // The first word is completed from each usable subcommand's autoComplete text; an
                // empty text keeps that subcommand out of the suggestions.
                subCommands.stream()
                    .filter(sc -> sc.isEnabled() && sc.hasPermission(sender) && !sc.autoComplete.isEmpty())
                    .map(ISubCommand::getAutoComplete)
                    .forEach(options::add);
            }
            else {
                if(ConfigManager.getBoolean("commands.deepAutoCompleteEnabled")) {
                    for(ISubCommand sc : subCommands) {
                        if(sc.isNameOrAlias(args[0]) && sc.hasPermission(sender) && sc.isEnabled()) {
                            // Deep completion reads the configured argument help. For example,
                            // with "<set|get> [amount]" and two typed words, the index is 0,
                            // giving "<set>" and "<get>" with the brackets kept around each
                            // choice.
                            String[] sArgs = sc.arguments.split(" ");
                            int currentArgument = args.length-2;

                            // Past the last described argument, nothing is suggested.
                            if(currentArgument >= sArgs.length)
                                return new ArrayList<>();

                            String arg = sArgs[currentArgument];

                            // Tokens not wrapped in <> or [] give no suggestions.
                            if((arg.startsWith("<") && arg.endsWith(">")) || (arg.startsWith("[") && arg.endsWith("]"))) {
                                Arrays.asList(arg.substring(1, arg.length() - 1).split("\\|")).stream()
                                        .map(s -> arg.charAt(0) + s + arg.charAt(arg.length()-1))
                                        .forEach(s -> options.add(s));
                            }

                            break;
                        }

                    }
                }

            }
        }

        // Only the last argument filters, and suggestions are matched lower-cased against the text
        // being typed, lower-cased too.
        return options.stream()
                .filter(s -> s.toLowerCase().startsWith(args[args.length-1].toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * List.remove drops the first element equal to the given subcommand, if there is one.
     */
    public void unregister(ISubCommand subCommand) {
        subCommands.remove(subCommand);
    }

    /**
     * Prints help for each enabled subcommand the sender may use, in registration order.
     */
    public void printHelp(CommandSender sender) {
        for(ISubCommand sc : subCommands)
            if(sc.hasPermission(sender) && sc.isEnabled())
                sc.printHelp(sender);
    }
}
