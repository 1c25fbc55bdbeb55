/*
 * Turns flag arguments into a list of SelectOption filters and runs SelectManager.performSelect
 * off the main thread. It then prints each returned MarketItem to the sender back on the main
 * thread. A parallel description list records which filters were given, and whether it is empty
 * decides if the command has anything to run.
 */
package xyz.obvodex.marketplace.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.api.SelectManager;
import xyz.obvodex.marketplace.api.SelectManager.SelectOptions;
import xyz.obvodex.marketplace.api.SelectOption;
import xyz.obvodex.marketplace.util.Helper;

public class CommandSelect extends ISubCommand {

    @Override
    public boolean onCommand(String[] args) {
        Map<String, String> arguments = new HashMap<>();
        // parseArguments from Helper supplies the flag-to-value map, and flags are then looked up
        // by exact keys such as -all or -t.
        arguments.putAll(parseArguments(args));
        List<String> description = new ArrayList<>();
        List<SelectOption> options = new ArrayList<>();
        // -all overrides everything else: when it is present, the -h, -t, -s and -b flags are not
        // read at all.
        if(arguments.containsKey("-all")) {
            description.add("all");
            options.add(new SelectOption(SelectOptions.ALL));
        } else {
            if(arguments.containsKey("-h")) {
                description.add("history");
                options.add(new SelectOption(SelectOptions.HISTORY));
            }
            if(arguments.containsKey("-t")) {
                description.add("published " + arguments.get("-t") + " ago");
                // TIME is given an absolute instant as a decimal string: the current time in
                // milliseconds minus what parseTime returns for the -t value.
                options.add(new SelectOption(SelectOptions.TIME, String.valueOf(System.currentTimeMillis() - parseTime(arguments.get("-t")))));
            }
            if(arguments.containsKey("-s")) {
                description.add("with seller as " + arguments.get("-s"));
                options.add(new SelectOption(SelectOptions.SELLER, arguments.get("-s")));
            }
            if(arguments.containsKey("-b")) {
                description.add("with buyer as " + arguments.get("-b"));
                options.add(new SelectOption(SelectOptions.BUYER, arguments.get("-b")));
            }
        }
        if(description.isEmpty()) {
            sendMessage(sender, "&cYou need arguments to use this command, check the wiki here (This is the select command, same arguments of purge but instead will show all the items selected): http://wiki.example/en/latest/commands/purge.html");
        } else {
            // The select runs asynchronously and the messages are sent from a sync task, so output
            // happens on the main thread. found stays false on an empty result, so a single 'No
            // info available' line is sent instead.
            Helper.async(() -> {
                List<MarketItem> items = SelectManager.performSelect(options);
                Helper.sync(() -> {
                    boolean found = false;
                    for(MarketItem item : items) {
                        found = true;
                        sendMessage(sender, item.toString());
                    }
                    if(!found) {
                        sendMessage(sender, "&cNo info available");
                    }
                });
            });
        }
        return true;
    }

    @Override
    public String getName() {
        return "select";
    }
}
