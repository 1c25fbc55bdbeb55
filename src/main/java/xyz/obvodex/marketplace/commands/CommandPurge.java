/*
 * Builds a purge of listings from command flags and runs it only after the same player confirms
 * with -confirm. Flags -h, -t, -s and -b each add one SelectOption and one phrase to the
 * description shown to the player, while -all stands alone. The option list waits for each player
 * in confirmation until SelectManager.performPurge receives it.
 */
package xyz.obvodex.marketplace.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

import xyz.obvodex.marketplace.api.SelectManager;
import xyz.obvodex.marketplace.api.SelectOption;
import xyz.obvodex.marketplace.util.Helper;

public class CommandPurge extends ISubCommand {

    /**
     * Holds at most one pending purge per player, and each new request overwrites the previous
     * one.
     */
    private static HashMap<UUID, List<SelectOption>> confirmation = new HashMap<>();

    @Override
    public boolean onCommand(String[] args) {
        if(!(sender instanceof Player)){
            Helper.sendMessage(sender, "You must be player to use this command (You have to click in the chat to confirm purges)");
            return true;
        }
        Player player = (Player)sender;

        HashMap<String, String> arguments = new HashMap<>();
        arguments.putAll(Helper.parseArguments(args));


        if(arguments.containsKey("-confirm")){
            if(confirmation.containsKey(player.getUniqueId())){
                // remove both hands over and clears the pending options, so a second -confirm
                // reports nothing to confirm.
                int affected = SelectManager.performPurge(confirmation.remove(player.getUniqueId()));
                Helper.sendMessage(player, "&aPurge completed, " + affected + " rows affected!");
            }else{
                Helper.sendMessage(player, "&cNothing to confirm");
            }
            return true;
        }

        List<SelectOption> options = new ArrayList<>();

        // -all returns before the other flags are read, so a purge of everything never mixes with
        // other filters.
        if(arguments.containsKey("-all")){
            Helper.sendMessage(sender, "&eWARNING: This argument will delete all the listings! Make sure to read this: http://docs.example/en/latest/commands/purge.html");
            Helper.sendMessage(sender, "&eIf you are sure please use /mp purge -confirm");
            options.add(new SelectOption(SelectManager.SelectOptions.ALL));
            confirmation.put(player.getUniqueId(), options);
            return true;
        }

        List<String> description = new ArrayList<>();

        if(arguments.containsKey("-h")){
            description.add("history");
            options.add(new SelectOption(SelectManager.SelectOptions.HISTORY));
        }

        if(arguments.containsKey("-t")){
            description.add("published " + arguments.get("-t") + " ago");
            // The time option gets a cutoff timestamp: now minus the span from parseTime, treated
            // as milliseconds. A span of 86,400,000 gives the moment one day before the command.
            options.add(new SelectOption(SelectManager.SelectOptions.TIME, String.valueOf((System.currentTimeMillis() - Helper.parseTime(arguments.get("-t"))))));
        }

        if(arguments.containsKey("-s")){
            description.add("with seller as " + arguments.get("-s"));
            options.add(new SelectOption(SelectManager.SelectOptions.SELLER, (arguments.get("-s"))));
        }

        if(arguments.containsKey("-b")){
            description.add("with buyer as " + arguments.get("-b"));
            options.add(new SelectOption(SelectManager.SelectOptions.BUYER, (arguments.get("-b"))));
        }

        // Each flag adds both a phrase and an option, so an empty description means no filter was
        // given. In that case nothing is stored and any earlier pending purge stays.
        if(description.isEmpty()){
            Helper.sendMessage(sender, "&cYou need arguments to use this command, check the wiki here: http://docs.example/en/latest/commands/purge.html");
        }else{
            Helper.sendMessage(sender, "&eBefore using this command please check the wiki http://docs.example/en/latest/commands/purge.html");
            Helper.sendMessage(sender, "&eThis command will remove " + String.join(" ", description));
            Helper.sendMessage(sender, "&eIf you are sure please use /mp purge -confirm");

            confirmation.put(player.getUniqueId(), options);
        }

        return true;
    }

    @Override
    public String getName() {
        return "purge";
    }
}
